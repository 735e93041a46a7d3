/*
 * Checks source 0, the bundled default background. Selecting it makes it both the active source
 * and the metadata's source, and stores a picture matching assets/images/background.jpg. The test
 * then connects to source 0 the way any source is reached and saves the current background,
 * expecting a MediaStore content URI back.
 */
package org.ralderel.rainpaper.backgrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.api.BackgroundSourceConnection;
import org.ralderel.rainpaper.api.SaveBackgroundResult;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultBackgroundTest {
    @Test
    public void defaultBackgroundIsStoredAndSavedThroughMediaStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundStorage storage = new BackgroundStorage(app);
        storage.setBackgroundSource(0, null);
        assertEquals(0, storage.getBackgroundSourceId());
        assertEquals(0, storage.getBackgroundMetadata().getSourceId());
        Bitmap asset = BitmapFactory.decodeStream(app.getAssets().open("images/background.jpg"));
        // Compares asset pixel (180, 320) with the centre pixel of the stored file, allowing a
        // difference of up to 7 per channel.
        assertTrue(Images.near(asset.getPixel(180, 320), Images.storedColor(app)));

        BackgroundSourceConnection connection = BackgroundSourceManager.createConnection(app, 0);
        // Must succeed before getSource is used for the calls below.
        assertTrue(connection.synchronousConnect());
        assertTrue(connection.getSource().isSaveImageSupported());
        SaveBackgroundResult result = connection.getSource().saveImage(storage.getBackgroundMetadata(), "x");
        assertTrue(result.mSuccess);
        assertTrue(result.mOutputUri.toString().startsWith("content://media/"));
    }
}
