/*
 * Taps the "activate" entry and checks that it starts, for a result, the system live-wallpaper
 * change intent naming RainpaperService. The test then acts out the chooser's outcome: it grants
 * the permission that setWallpaperComponent needs, sets the component, returns RESULT_OK and
 * idles. After that the entry's icon is the check-circle drawable, while the icon read before the
 * click was the info-outline one.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.RainpaperService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivateTest {
    @Test
    public void activateOpensTheChooserAndTheIconShowsTheResult() {
        SettingsActivity activity = Screens.open();
        SettingsFragment settings = Screens.root(activity);
        // Captured before any result arrives, so it shows the state before this wallpaper is set.
        Drawable inactive = settings.findPreference("activate").getIcon();

        Screens.click(settings, "activate");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.intent.getAction());
        assertEquals(new ComponentName(activity, RainpaperService.class),
                chooser.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // the chooser set this wallpaper
        shadowOf(activity.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // Sets the wallpaper component the way the chooser would, so the icon update after the
        // result can find it.
        WallpaperManager.getInstance(activity).setWallpaperComponent(new ComponentName(activity, RainpaperService.class));
        // The result is delivered against the chooser intent, because that is the intent started
        // for a result.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        Screens.idle();
        assertEquals(R.drawable.ic_check_circle_black_24dp,
                shadowOf(settings.findPreference("activate").getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_info_outline_black_24dp, shadowOf(inactive).getCreatedFromResId());
    }
}
