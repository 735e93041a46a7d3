/*
 * Checks gallery source 2 with three solid-colour images. Activating the source stores one of
 * them, and a manual refresh stores a different one. The refresh interval is set before
 * activation. Colours are compared with a tolerance of 8 per channel, since the stored background
 * is a re-encoded JPEG.
 */
package org.ralderel.rainpaper.backgrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Test
    public void galleryStoresOneOfItsImagesAndRefreshPicksAnother() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundStorage storage = new BackgroundStorage(app);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        ArrayList<String> images = new ArrayList<>(Arrays.asList(Images.image(app, "r.png", colors[0], 40, 60),
                Images.image(app, "g.png", colors[1], 40, 60), Images.image(app, "b.png", colors[2], 40, 60)));
        // 3600000 ms = 60 × 60 × 1000, one hour.
        GallerySource.get().setRefreshInterval(3600000L);
        Bundle options = new Bundle();
        options.putStringArrayList("images", images);
        storage.setBackgroundSource(2, options);

        assertEquals(2, storage.getBackgroundSourceId());
        int first = Images.storedColor(app);
        // Which of the three images is picked first is not fixed, so any of them passes.
        assertTrue(Images.near(colors[0], first) || Images.near(colors[1], first) || Images.near(colors[2], first));
        assertTrue(GallerySource.get().isManualRefreshSupported());

        // A refresh with a null server still has to store another image, and with three distinct
        // colours the next one must differ from the first.
        GallerySource.get().refresh(null);
        assertFalse(Images.near(first, Images.storedColor(app)));
    }
}
