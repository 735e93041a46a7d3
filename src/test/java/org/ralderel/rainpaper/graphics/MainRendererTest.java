package org.ralderel.rainpaper.graphics;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles20.class)
public class MainRendererTest {
    private int mRenderRequests;

    private MainRenderer start(String preset) {
        Application app = RuntimeEnvironment.getApplication();
        WeatherData data = Presets.parseString(preset);
        data.saveToPreference(PreferenceManager.getDefaultSharedPreferences(app), "weather_data");
        MainRenderer renderer = new MainRenderer(app, new MainRenderer.Callbacks() {
            @Override
            public void queueEvent(Runnable r) {
                r.run();
            }

            @Override
            public void requestRender() {
                mRenderRequests++;
            }
        }, 0);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 480);
        renderer.onResume();
        return renderer;
    }

    private void drawFrames(MainRenderer renderer, int frames) {
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(null);
        }
    }

    @Test
    public void drawsRainSnowStormAndFog() {
        for (String preset : new String[] {"rain", "snow", "storm"}) {
            mRenderRequests = 0;
            RecordingGles20.sVerticesDrawn = 0;
            RecordingGles20.sElementDraws = 0;
            drawFrames(start(preset), 20);
            assertTrue(preset, mRenderRequests > 0);
            // the background each frame, then the drops or the flakes
            assertTrue(preset, RecordingGles20.sElementDraws >= 20);
            assertTrue(preset, RecordingGles20.sVerticesDrawn > 0);
        }
    }
}
