/*
 * Checks what the application's first start under Robolectric leaves behind, without the test
 * calling initialize itself. It expects the defaults flag, version 225, source 3 active, and a
 * non-empty background.jpg in the files directory.
 */
package org.ralderel.rainpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RainpaperApplicationTest {
    @Test
    public void firstStartWritesDefaultsAndActivatesReddit() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(prefs.getBoolean("has_default_values", false));
        assertEquals(225, prefs.getInt("version", 0));
        assertEquals(3, new BackgroundStorage(context).getBackgroundSourceId());
        // the default background, from source 0
        assertEquals(0, new BackgroundStorage(context).getBackgroundMetadata().getSourceId());
        // A non-empty file shows that the default image was written out to files/background.jpg
        // during start-up.
        assertTrue(new File(context.getFilesDir(), "background.jpg").length() > 0);
    }
}
