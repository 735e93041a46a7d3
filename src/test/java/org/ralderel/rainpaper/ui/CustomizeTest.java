/*
 * Opens the customize screen from the settings root and changes its preferences as a user would.
 * Each change must land in SharedPreferences, in a sticky EventBus event, or in both. Weather
 * changes are read back both from the sticky WeatherDataChangedEvent and from the "weather_data"
 * preference through WeatherData.fromPreference. Sticky events stay on the default bus between
 * posts, so one check removes its event first to tell a fresh post from an old one.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.rarepebble.colorpicker.ColorPreference;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.events.DimAmountChangedEvent;
import org.ralderel.rainpaper.events.RainScaleChangedEvent;
import org.ralderel.rainpaper.events.ScrollSettingsChangedEvent;
import org.ralderel.rainpaper.events.WeatherDataChangedEvent;
import org.ralderel.rainpaper.weather.WeatherData;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {
    /**
     * Clicks the "customize" entry, which idles, then takes the fragment now shown in the
     * R.id.drawer container.
     */
    private CustomizeFragment open(SettingsActivity activity) {
        Screens.click(Screens.root(activity), "customize");
        return (CustomizeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer);
    }

    /**
     * Throws a NullPointerException if no WeatherDataChangedEvent has been posted yet.
     */
    private static WeatherData posted() {
        return EventBus.getDefault().getStickyEvent(WeatherDataChangedEvent.class).getWeatherData();
    }

    @Test
    public void presetsSlidersAndColourChangeTheWeather() {
        SettingsActivity activity = Screens.open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        CustomizeFragment customize = open(activity);

        ListPreference preset = customize.findPreference("preset");
        // callChangeListener runs the listener the way a user's pick does, and true means the pick
        // was accepted. setValue then stores the value.
        assertTrue(preset.callChangeListener("storm"));
        preset.setValue("storm");
        assertEquals(1.0, posted().mStorminess, 0);
        assertEquals(1.0, WeatherData.fromPreference(prefs, "weather_data").mRainIntensity, 0);
        // Picking the storm preset also moves the storminess slider to 1.0.
        assertEquals(1.0f, ((SeekBarPreference) customize.findPreference("storminess")).getProgress(), 0);

        ((SeekBarPreference) customize.findPreference("fog_density")).setProgress(0.6f);
        assertEquals(0.6, posted().mFogDensity, 1e-6);
        // Moving a slider by hand switches the stored preset to "custom".
        assertEquals("custom", prefs.getString("preset", null));

        ColorPreference colour = customize.findPreference("rain_color");
        // No value is set on the colour preference itself, so the stored rain colour must come
        // from the change listener alone.
        assertTrue(colour.callChangeListener(0xff3366ff));
        assertEquals(0xff3366ff, WeatherData.fromPreference(prefs, "weather_data").mRainColor);

        // snow turns the rain off
        ((SeekBarPreference) customize.findPreference("snow_intensity")).setProgress(0.5f);
        assertFalse(customize.findPreference("rain_intensity").isEnabled());
        assertFalse(colour.isEnabled());

        // while the weather is synchronised it can't be changed here
        prefs.edit().putBoolean("weather_synchronize", true).commit();
        // The screen is popped and opened again after the synchronisation flag is committed
        // synchronously, so the new fragment sees the flag.
        activity.getSupportFragmentManager().popBackStackImmediate();
        customize = open(activity);
        assertFalse(customize.findPreference("weather_customization").isEnabled());
    }

    @Test
    public void scrollingDimmingAndDropSizePostTheirEvents() {
        SettingsActivity activity = Screens.open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        CustomizeFragment customize = open(activity);
        EventBus bus = EventBus.getDefault();

        SwitchPreference parallax = customize.findPreference("parallax");
        // Removed first, so the non-null check below proves that the click posted a new event.
        bus.removeStickyEvent(ScrollSettingsChangedEvent.class);
        parallax.performClick();
        assertTrue(prefs.getBoolean("parallax", false));
        assertTrue(bus.getStickyEvent(ScrollSettingsChangedEvent.class) != null);

        ((SeekBarPreference) customize.findPreference("dim_amount")).setProgress(0.3f);
        assertEquals(0.3, bus.getStickyEvent(DimAmountChangedEvent.class).getNewAmount(), 1e-6);
        assertEquals(0.3f, prefs.getFloat("dim_amount", 0), 1e-6);

        SeekBarPreference scale = customize.findPreference("rain_scale");
        scale.setProgress(0.9f);
        assertEquals(0.9, bus.getStickyEvent(RainScaleChangedEvent.class).mNewScale, 1e-6);
        Preference reset = customize.findPreference("reset_rain_scale");
        reset.performClick();
        // The reset entry writes 0.5 both to the preferences and to a new RainScaleChangedEvent.
        assertEquals(0.5f, prefs.getFloat("rain_scale", 0), 0);
        assertEquals(0.5, bus.getStickyEvent(RainScaleChangedEvent.class).mNewScale, 0);
    }
}
