/*
 * Clicks the "customize", "synchronization" and "about" entries. The first two replace the
 * fragment in R.id.drawer and are popped back off; "about" starts AboutActivity. The test then
 * posts a sync-started and a sync-ended event and checks that the synchronization icon's animation
 * runs and is then set to one-shot.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.events.WeatherSyncEndedEvent;
import org.ralderel.rainpaper.events.WeatherSyncStartedEvent;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenScreensTest {
    @Test
    public void entriesOpenTheirScreensAndTheSyncIconAnimates() {
        SettingsActivity activity = Screens.open();
        SettingsFragment settings = Screens.root(activity);

        Screens.click(settings, "customize");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.drawer) instanceof CustomizeFragment);
        // Popped so that the root settings fragment is showing again before the next entry is
        // clicked.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Screens.click(settings, "synchronization");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.drawer) instanceof WeatherSyncFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        Screens.click(settings, "about");
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        EventBus.getDefault().post(new WeatherSyncStartedEvent());
        // Idled after posting so that handlers running on the main thread have updated the icon.
        Screens.idle();
        AnimationDrawable sync = (AnimationDrawable) settings.findPreference("synchronization").getIcon();
        assertTrue(sync.isRunning());
        EventBus.getDefault().post(new WeatherSyncEndedEvent());
        Screens.idle();
        // The same drawable object is checked, so the end event must change the running animation
        // rather than replace the icon.
        assertTrue(sync.isOneShot());
    }
}
