/*
 * Drives MainRenderer through RendererDriver with the recording GLES shadow and posts events on
 * the default EventBus. After each event it reads the renderer's private fields by reflection, to
 * check that the weather, dim amount, rain scale, scroll rectangle and scroll flag follow. It also
 * checks that a weather event from the synchronizer is ignored while synchronising is off, and
 * that a background change makes the renderer create textures again.
 */
package org.ralderel.rainpaper.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.events.BackgroundChangedEvent;
import org.ralderel.rainpaper.events.DimAmountChangedEvent;
import org.ralderel.rainpaper.events.RainScaleChangedEvent;
import org.ralderel.rainpaper.events.ScrollSettingsChangedEvent;
import org.ralderel.rainpaper.events.WeatherDataChangedEvent;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles20.class)
public class MainRendererEventsTest {
    private final RendererDriver mDriver = new RendererDriver();

    /**
     * Reads a private field of MainRenderer by reflection; the tests use it to inspect state that
     * has no getter.
     */
    private static Object field(MainRenderer renderer, String name) throws Exception {
        Field field = MainRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(renderer);
    }

    @Test
    public void followsTheEventsAndTheScrollOffsets() throws Exception {
        // Parallax is turned on before the renderer starts, so it begins with scrolling enabled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("parallax", true).commit();
        // a wide background, which scrolls across the surface
        Bitmap wide = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
        // A 1200x400 image is far wider in proportion than the 320x480 surface, which leaves room
        // to scroll horizontally.
        new BackgroundStorage(RuntimeEnvironment.getApplication()).storeBackground(wide, new BackgroundMetadata(0, false), false);
        MainRenderer renderer = mDriver.start("clear");
        EventBus bus = EventBus.getDefault();

        Thread.sleep(2);
        bus.postSticky(new WeatherDataChangedEvent(Presets.parseString("snow"), false));
        // The snow preset sets snow intensity to 1.0.
        assertEquals(1.0, ((WeatherData) field(renderer, "mWeatherData")).mSnowIntensity, 0);
        // from the synchronizer, while synchronising is off: ignored
        Thread.sleep(2);
        bus.postSticky(new WeatherDataChangedEvent(Presets.getRainPreset(), true));
        // The renderer still holds the snow weather, so the event marked as coming from the
        // synchronizer changed nothing.
        assertEquals(1.0, ((WeatherData) field(renderer, "mWeatherData")).mSnowIntensity, 0);

        bus.post(new DimAmountChangedEvent(0.5));
        // The field is read back as a boxed Double and unboxed for the comparison.
        assertEquals(0.5, (double) field(renderer, "mDimAmount"), 0);
        bus.post(new RainScaleChangedEvent(0.75));
        assertEquals(0.75, (double) field(renderer, "mRainUserScale"), 0);

        renderer.setOffsets(0, 0.5);
        // The rectangle is copied so that the comparison below still sees the old values, even if
        // the renderer updates the same Rect in place.
        Rect left = new Rect((Rect) field(renderer, "mScrollRect"));
        renderer.setOffsets(1, 0.5);
        // Moving the x offset from 0 to 1 moves the scroll rectangle's left edge to a smaller
        // value.
        assertTrue(((Rect) field(renderer, "mScrollRect")).left < left.left);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("parallax", false).commit();
        // The event makes the renderer read the parallax preference again, which is now false.
        bus.post(new ScrollSettingsChangedEvent());
        assertFalse((boolean) field(renderer, "mScrollEnabled"));

        // a new background is loaded again
        RecordingGles20.sTexturesMade = 0;
        // A background change is expected to load the background again, which creates at least one
        // texture; the counter was zeroed just before.
        bus.post(new BackgroundChangedEvent());
        assertTrue(RecordingGles20.sTexturesMade > 0);
        // A few frames are drawn after the reload to run the draw path on the new background.
        RendererDriver.drawFrames(renderer, 3);
    }
}
