package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {
    @Test
    public void theCurrentBackgroundIsSavedWithAToastAndANotification() throws Exception {
        SettingsActivity activity = Screens.open();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsFragment settings = Screens.root(activity);
        // the background shown is the default one, which can be saved
        assertTrue(settings.findPreference("save_image").isEnabled());

        Screens.click(settings, "save_image");
        // The save completes asynchronously, so each step sleeps in real time and then idles the
        // main looper so that posted callbacks can run.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(5);
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().startsWith("content://media/"));
    }
}
