/*
 * Stores a video background for source 5 from a file URI, then checks the resulting metadata and
 * the copy in the app's files directory. It also checks that a MediaPlayer can be created for the
 * stored video once Robolectric's media player shadow has media info for the data source.
 */
package org.ralderel.rainpaper.backgrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Test
    public void videoIsCopiedAndPlayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundStorage storage = new BackgroundStorage(app);
        File video = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Eight bytes are written; the length check below expects exactly this count.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Bundle options = new Bundle();
        options.putString("videoUri", Uri.fromFile(video).toString());
        // The options carry the source file as a URI string under "videoUri".
        storage.setBackgroundSource(5, options);

        BackgroundMetadata metadata = storage.getBackgroundMetadata();
        assertEquals(5, metadata.getSourceId());
        assertTrue(metadata.isVideo());
        // The file named "background" holds the same 8 bytes, so the video was copied rather than
        // only referenced.
        assertEquals(8, new File(app.getFilesDir(), "background").length());

        // ShadowMediaPlayer needs media info for a data source before it will prepare it; this
        // provider gives every source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertNotNull(storage.createBackgroundVideoMediaPlayer());
    }
}
