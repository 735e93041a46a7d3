/*
 * Checks gallery source 2 with a single image. When the options carry a cropUri, the shown bitmap
 * comes from the crop (yellow) rather than the picked image (red). Without cropUri, the picked
 * image itself is stored. The same Bundle is reused, so removing the key is the only difference
 * between the two activations.
 */
package org.ralderel.rainpaper.backgrounds;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryCropTest {
    @Test
    public void galleryShowsTheCropOfASingleImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundStorage storage = new BackgroundStorage(app);
        Bundle options = new Bundle();
        options.putStringArrayList("images", new ArrayList<>(Arrays.asList(Images.image(app, "one.png", Color.RED, 80, 60))));
        options.putString("cropUri", Images.image(app, "crop.png", Color.YELLOW, 30, 60));
        storage.setBackgroundSource(2, options);

        // Asks for 30 by 60, the crop's own size, then samples its centre at (15, 30).
        Bitmap shown = storage.getAdjustedBitmap(30, 60, false);
        assertTrue(Images.near(Color.YELLOW, shown.getPixel(15, 30)));

        // one image picked without the crop step
        options.remove("cropUri");
        storage.setBackgroundSource(2, options);
        assertTrue(Images.near(Color.RED, Images.storedColor(app)));
    }
}
