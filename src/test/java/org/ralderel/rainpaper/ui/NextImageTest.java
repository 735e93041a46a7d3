/*
 * With the initial background source, "next_image" is enabled, and clicking it starts
 * RefreshService with ACTION_REFRESH and sender id -1. After the source is switched to id 0, the
 * entry is disabled.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.backgrounds.RefreshService;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NextImageTest {
    @Test
    public void nextImageAsksForAManualRefreshWhereTheSourceHasOne() {
        SettingsActivity activity = Screens.open();
        SettingsFragment settings = Screens.root(activity);
        // reddit refreshes on request
        assertTrue(settings.findPreference("next_image").isEnabled());
        // Cleared so that the next started service is the one from the click, not one started
        // while the screen was set up.
        shadowOf(activity.getApplication()).clearStartedServices();
        Screens.click(settings, "next_image");
        Intent refresh = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RefreshService.ACTION_REFRESH, refresh.getAction());
        // The default of 0 means a result of -1 proves the extra was set.
        assertEquals(-1, refresh.getIntExtra(RefreshService.EXTRA_REFRESH_SENDER_ID, 0));

        // the default background does not
        new BackgroundStorage(activity).setBackgroundSource(0, null);
        // Lets the source change reach the fragment before its enabled state is read.
        Screens.idle();
        assertFalse(settings.findPreference("next_image").isEnabled());
    }
}
