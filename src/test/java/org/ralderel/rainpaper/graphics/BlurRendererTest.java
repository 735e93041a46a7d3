package org.ralderel.rainpaper.graphics;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurRendererTest {
    private static boolean animatesAfterItsSeries(int frames) {
        BlurRenderer blur = new BlurRenderer(RuntimeEnvironment.getApplication(), new FullScreenQuad(), new ShaderManager());
        blur.onSurfaceCreated();
        for (int i = 0; i < frames; i++) {
            blur.enqueueFrameLater(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        for (int i = 0; i < frames + 2; i++) {
            blur.updateAnimation(0.2);
        }
        return blur.isAnimating();
    }

    @Test
    public void theAnimationEndsAfterTheLastFrame() {
        assertFalse(animatesAfterItsSeries(5));
        // low-RAM devices blur in a single frame
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        assertFalse(animatesAfterItsSeries(1));
    }
}
