package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {
    @Test
    public void theVideoPickedAfterTheWarningBecomesTheBackground() throws Exception {
        SettingsActivity activity = Screens.open();
        Screens.click(Screens.root(activity), "background_image");
        Screens.clickItem(Screens.dialog(), 1);
        Screens.clickButton(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The actual picker is carried inside the chooser as its EXTRA_INTENT.
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", picker.getType());

        File video = new File(activity.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // Answered against the chooser intent, because that is the intent started for a result.
        // Idling afterwards lets the background store finish before the storage is read.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Screens.idle();
        BackgroundStorage storage = new BackgroundStorage(activity);
        assertEquals(5, storage.getBackgroundSourceId());
        assertTrue(storage.getBackgroundMetadata().isVideo());
    }
}
