/*
 * Starts the settings activity under Robolectric and takes the SettingsFragment held in the
 * R.id.drawer container. It then checks that each root preference key resolves, and a missing key
 * fails with that key as the message.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void showsTheRootScreen() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.drawer);
        for (String key : new String[] {"activate", "background_image", "next_image", "save_image",
                "customize", "synchronization", "about"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
    }
}
