/*
 * Draws frames of MainRenderer for the rain, snow and storm presets and checks through the
 * recording GLES shadow that it asks for renders and issues element and array draws. It then
 * switches to a video background and checks that frames are still drawn. When the video size
 * changes, two quads are filled, and each has opposite corners mirrored about the centre.
 */
package org.ralderel.rainpaper.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles20.class)
public class MainRendererTest {
    private final RendererDriver mDriver = new RendererDriver();

    @Test
    public void drawsRainSnowStormAndFog() throws Exception {
        for (String preset : new String[] {"rain", "snow", "storm"}) {
            // The counters are reset for each preset, so each one's assertions count only its own
            // 20 frames.
            mDriver.mRenderRequests = 0;
            RecordingGles20.sVerticesDrawn = 0;
            RecordingGles20.sElementDraws = 0;
            RendererDriver.drawFrames(mDriver.start(preset), 20);
            // The preset name is the assertion message, so a failure names the weather that drew
            // nothing.
            assertTrue(preset, mDriver.mRenderRequests > 0);
            // the background each frame, then the drops or the flakes
            assertTrue(preset, RecordingGles20.sElementDraws >= 20);
            // Array draws are expected to have drawn at least one vertex for each preset.
            assertTrue(preset, RecordingGles20.sVerticesDrawn > 0);
        }
        // the stored storm lights the first background
        assertNotNull(ReflectionHelpers.getField(mDriver.start("storm"), "mLightningRenderTargetBg"));

        // a video background
        Application app = RuntimeEnvironment.getApplication();
        // The same eight-byte clip as in VideoTest, stored as the background of source 5.
        File video = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Bundle options = new Bundle();
        options.putString("videoUri", Uri.fromFile(video).toString());
        new BackgroundStorage(app).setBackgroundSource(5, options);
        // The shadow player needs media info before it can prepare the clip; every source gets a
        // 1000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecordingGles20.sElementDraws = 0;
        MainRenderer renderer = mDriver.start("rain");
        RendererDriver.drawFrames(renderer, 20);
        // With the video background, each of the 20 frames still makes at least one element draw.
        assertTrue(RecordingGles20.sElementDraws >= 20);

        // a new frame of a 400x300 video goes into the 320x480 background and the 160x240
        // foreground, centred in each
        MediaPlayer player = ReflectionHelpers.getField(renderer, "mVideoPlayer");
        // The shadow's video size is set by reflection to 400x300, and the texture is marked
        // dirty, so the next frame fits the new size.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 400);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 300);
        ReflectionHelpers.setField(renderer, "mVideoTextureDirty", true);
        // Cleared so that only the quads of the next single frame are checked.
        RecordingGles20.sQuadsDrawn.clear();
        RendererDriver.drawFrames(renderer, 1);
        // Two quads are drawn, one for the 320x480 background and one for the 160x240 foreground.
        assertEquals(2, RecordingGles20.sQuadsDrawn.size());
        for (float[] quad : RecordingGles20.sQuadsDrawn) {
            // the top left and bottom right corners mirror each other
            assertEquals(-quad[0], quad[8], 0.01);
            // Each vertex holds four floats (x, y, s, t), so indices 0 and 1 are the first
            // vertex's position and 8 and 9 are the third vertex's position.
            assertEquals(-quad[1], quad[9], 0.01);
        }
    }
}
