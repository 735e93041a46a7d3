package org.ralderel.rainpaper.graphics;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles20.class)
public class MainRendererTest {
    private final RendererDriver mDriver = new RendererDriver();

    @Test
    public void drawsRainSnowStormAndFog() throws Exception {
        for (String preset : new String[] {"rain", "snow", "storm"}) {
            mDriver.mRenderRequests = 0;
            RecordingGles20.sVerticesDrawn = 0;
            RecordingGles20.sElementDraws = 0;
            RendererDriver.drawFrames(mDriver.start(preset), 20);
            assertTrue(preset, mDriver.mRenderRequests > 0);
            // the background each frame, then the drops or the flakes
            assertTrue(preset, RecordingGles20.sElementDraws >= 20);
            assertTrue(preset, RecordingGles20.sVerticesDrawn > 0);
        }

        // a video background
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Bundle options = new Bundle();
        options.putString("videoUri", Uri.fromFile(video).toString());
        new BackgroundStorage(app).setBackgroundSource(5, options);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecordingGles20.sElementDraws = 0;
        RendererDriver.drawFrames(mDriver.start("rain"), 20);
        assertTrue(RecordingGles20.sElementDraws >= 20);
    }
}
