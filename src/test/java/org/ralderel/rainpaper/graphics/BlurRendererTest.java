/*
 * Tests BlurRenderer's animated blur series, with GLES20 and ScriptIntrinsicBlur replaced by
 * recording shadows. It checks how many frames a series has, with a single frame on low-RAM
 * devices, that texture counts stay level across series, and that a new surface drops the frames.
 * It also checks that the radii step up to a target that scales with the blurred image's pixel
 * count. The radius runs drive the full MainRenderer through RendererDriver, raise the fog with a
 * sticky WeatherDataChangedEvent and wait on the private BlurTask, reached by reflection.
 */
package org.ralderel.rainpaper.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.ScriptIntrinsicBlur;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.events.WeatherDataChangedEvent;
import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGles20.class, BlurRendererTest.RecordingBlur.class})
public class BlurRendererTest {
    /** Records the radii that the blur task asks for: RenderScript has no runtime here. */
    @Implements(ScriptIntrinsicBlur.class)
    public static class RecordingBlur {
        /**
         * A copy-on-write list, because the blur task can call setRadius off the test thread while
         * the test reads the list.
         */
        static final List<Float> sRadii = new CopyOnWriteArrayList<>();

        /**
         * Stands in for the native setRadius: it only records the value and blurs nothing.
         */
        @Implementation
        protected void setRadius(float radius) {
            sRadii.add(radius);
        }
    }

    // Reads a private field declared on the given class; the class is passed in because
    // getDeclaredField doesn't search superclasses.
    private static Object field(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The blur radii asked for when the fog goes from none to full. */
    private static List<Float> radiiToFullFog() throws Exception {
        // Cleared so that the list holds only the radii of this run.
        RecordingBlur.sRadii.clear();
        // A 320x480 background is stored for the renderer to load, and that size fixes the target
        // radius.
        new BackgroundStorage(RuntimeEnvironment.getApplication()).storeBackground(
                Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888), new BackgroundMetadata(0, false), false);
        // The clear preset starts the fog at none, so the event below moves it from none to full.
        MainRenderer renderer = new RendererDriver().start("clear");
        WeatherData fog = Presets.getClearPreset();
        fog.mFogDensity = 1.0;
        Thread.sleep(2);
        EventBus.getDefault().postSticky(new WeatherDataChangedEvent(fog, false));
        Object blur = field(MainRenderer.class, renderer, "mBlurRenderer");
        ((BlurTask) field(BlurRenderer.class, blur, "mBlurTask")).get();
        // Pauses the renderer so that a second call of this method starts from a fresh one.
        renderer.onPause();
        // the first is the default radius that ScriptIntrinsicBlur.create sets
        return RecordingBlur.sRadii.subList(1, RecordingBlur.sRadii.size());
    }

    // Queues the given number of frames and then steps the animation two steps more than that, by
    // 0.2 each; it returns whether the renderer still animates after its series. For 5 frames,
    // that is 7 steps of 0.2.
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
        // Five queued frames are used up within the seven steps, so the animation has stopped.
        assertFalse(animatesAfterItsSeries(5));
        // low-RAM devices blur in a single frame
        Application app = RuntimeEnvironment.getApplication();
        // From here on the shadow ActivityManager reports a low-RAM device, so a single queued
        // frame is a whole series.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        assertFalse(animatesAfterItsSeries(1));
    }

    /** Blurs a 320x480 image to the amount and shows the whole series. */
    private static void blurAndShow(BlurRenderer blur, double amount) throws Exception {
        // 1048576 is the pixel count that maps to a radius of 25 in theSeriesEndsAtTheTargetBlur.
        blur.startAnimation(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888), amount, true, 1048576);
        ((BlurTask) field(BlurRenderer.class, blur, "mBlurTask")).get();
        // Seven steps of 0.2 run past the end of a five-frame series.
        for (int i = 0; i < 7; i++) {
            blur.updateAnimation(0.2);
        }
    }

    @Test
    public void eachSeriesFreesTheLastFrameOfTheOneBeforeAndANewContextDropsThem() throws Exception {
        BlurRenderer blur = new BlurRenderer(RuntimeEnvironment.getApplication(), new FullScreenQuad(), new ShaderManager());
        blur.onSurfaceCreated();
        blurAndShow(blur, 1.0);
        // The number of textures still alive after the first series.
        int live = RecordingGles20.sTexturesMade - RecordingGles20.sTexturesDeleted;
        blurAndShow(blur, 0.5);
        // After the second series the live count is unchanged, so each texture it made was matched
        // by a deletion.
        assertEquals(live, RecordingGles20.sTexturesMade - RecordingGles20.sTexturesDeleted);

        // the textures died with the old context
        blur.onSurfaceCreated();
        Texture fallback = new Texture(0, 1, 1);
        // After a new onSurfaceCreated the renderer holds no frame, so getCurrentFrame returns the
        // very fallback object it was given.
        assertSame(fallback, blur.getCurrentFrame(fallback));
    }

    @Test
    public void theSeriesEndsAtTheTargetBlur() throws Exception {
        // the blur runs on a half-size copy of the 320x480 background; 1048576 pixels take 25
        float target = 160 * 240 / 1048576f * 25;
        // five frames from none: the first is unblurred, the rest step up to the target
        List<Float> radii = radiiToFullFog();
        // Four radii, because the first of the five frames is unblurred and sets no radius.
        assertEquals(4, radii.size());
        for (int i = 0; i < 4; i++) {
            // The radii rise in even quarters of the target: about 0.2289, 0.4578, 0.6866 and
            // 0.9155.
            assertEquals(target * (i + 1) / 4, radii.get(i), 1e-4);
        }
        // low-RAM devices: the one frame is the target
        Application app = RuntimeEnvironment.getApplication();
        // With a low-RAM device the series is one frame, so a single radius equal to the whole
        // target is recorded.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        radii = radiiToFullFog();
        assertEquals(1, radii.size());
        assertEquals(target, radii.get(0), 1e-4);
    }
}
