package org.ralderel.rainpaper.graphics;

import android.app.Application;

import androidx.preference.PreferenceManager;

import org.ralderel.rainpaper.weather.Presets;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: drives MainRenderer as its GLSurfaceView does, running queued events at once and
 * counting the renders it asks for.
 */
class RendererDriver implements MainRenderer.Callbacks {
    int mRenderRequests;

    @Override
    public void queueEvent(Runnable r) {
        r.run();
    }

    @Override
    public void requestRender() {
        mRenderRequests++;
    }

    /** A renderer on a 320x480 surface, with the preset's weather stored. */
    MainRenderer start(String preset) {
        Application app = RuntimeEnvironment.getApplication();
        Presets.parseString(preset).saveToPreference(PreferenceManager.getDefaultSharedPreferences(app), "weather_data");
        MainRenderer renderer = new MainRenderer(app, this, 0);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 480);
        renderer.onResume();
        return renderer;
    }

    static void drawFrames(MainRenderer renderer, int frames) {
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(null);
        }
    }
}
