/*
 * Passes image URIs to SettingsFragment.onActivityResult, as the document picker and the in-app
 * picker would, and checks what BackgroundStorage records. One image goes through CropActivity,
 * and its real result is passed back, leaving a "_crop_uri" in the metadata and a
 * background_cropped.jpg file. Several images skip the crop. The fallback picker, started with
 * request code 27, returns its list under "intent_path". The storage reports source id 2 after the
 * crop path and after the fallback picker path.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.soundcloud.android.crop.CropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyImagesTest {
    /**
     * Writes a blank PNG of the given size to the cache directory and returns its file URI. The
     * size matters: 800x400 is wider than the 320x470 screen used below.
     */
    private static Uri image(Activity activity, String name, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void pickedImagesActivateTheGallery() throws Exception {
        SettingsActivity activity = Screens.open();
        SettingsFragment settings = Screens.root(activity);
        BackgroundStorage storage = new BackgroundStorage(activity);
        Uri wide = image(activity, "wide.png", 800, 400);

        // one image from the document picker goes through the crop step
        settings.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(wide));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // CropActivity is built with the started intent and set up, so it produces its own result
        // code and data, which are then handed back to the settings activity.
        Activity cropActivity = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(),
                shadowOf(cropActivity).getResultIntent());
        Screens.idle();
        assertEquals(2, storage.getBackgroundSourceId());
        BackgroundMetadata metadata = storage.getBackgroundMetadata();
        assertTrue(metadata.getUserObject().has("_crop_uri"));
        // the crop keeps the screen's aspect, and the background stays the whole image
        Bitmap shown = storage.getAdjustedBitmap(320, 470, false);
        // 320 / 470 is about 0.681, and the shown bitmap must match it within 0.02.
        assertEquals(320 / 470.0, shown.getWidth() / (double) shown.getHeight(), 0.02);
        assertTrue(new File(activity.getFilesDir(), "background_cropped.jpg").exists());

        // several images from the document picker: no crop
        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("images", wide);
        clip.addItem(new ClipData.Item(image(activity, "other.png", 300, 600)));
        several.setClipData(clip);
        settings.onActivityResult(4, Activity.RESULT_OK, several);
        // The multi-image result replaces the metadata, so the crop URI from the single-image path
        // is gone.
        assertFalse(storage.getBackgroundMetadata().getUserObject().has("_crop_uri"));

        // the in-app picker answers the activity, which hands the result on
        settings.showFallbackMultiImagePicker();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(27, picker.requestCode);
        ArrayList<Uri> picked = new ArrayList<>(Arrays.asList(wide, image(activity, "third.png", 200, 200)));
        // This result goes to the activity, not the fragment, so the store below only happens if
        // the activity forwards it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("intent_path", picked));
        Screens.idle();
        assertEquals(2, storage.getBackgroundSourceId());
        // Once the gallery holds picked images, it supports a manual refresh.
        assertTrue(org.ralderel.rainpaper.backgrounds.GallerySource.get().isManualRefreshSupported());
    }
}
