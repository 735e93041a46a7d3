/*
 * Runs the wallpaper customization screen, where setting changes are broadcast as sticky EventBus
 * events. Weather controls edit the shared mWeatherData, which applyWeatherData saves under the
 * "weather_data" preference and posts as a WeatherDataChangedEvent; a manual edit switches the
 * preset list to "custom". Picking a named preset replaces mWeatherData and pushes its values back
 * into the controls. Any snow disables the rain controls, and turning on weather synchronization
 * disables the whole customization category.
 */
package org.ralderel.rainpaper.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.rarepebble.colorpicker.ColorPreference;
import com.rarepebble.colorpicker.ColorPreferenceFragment;

import org.greenrobot.eventbus.EventBus;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.events.DimAmountChangedEvent;
import org.ralderel.rainpaper.events.RainScaleChangedEvent;
import org.ralderel.rainpaper.events.ScrollSettingsChangedEvent;
import org.ralderel.rainpaper.events.WeatherDataChangedEvent;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;

public class CustomizeFragment extends PreferenceFragmentCompat {
    /**
     * Replaced in onCreatePreferences by the stored weather data, and again whenever a named
     * preset is chosen.
     */
    private WeatherData mWeatherData = new WeatherData();
    private SeekBarPreference mFogPreference;
    private SeekBarPreference mRainChancePreference;
    private SeekBarPreference mRainIntensityPreference;
    private SeekBarPreference mSnowIntensityPreference;
    private SeekBarPreference mWindPreference;
    private SeekBarPreference mStorminessPreference;
    private ColorPreference mRainColorPreference;

    /**
     * Saves the current weather, then posts it sticky so a subscriber that registers later still
     * receives the latest value. Pass true after a manual edit so the preset list reads "custom";
     * pass false right after a named preset is picked so that choice stays selected.
     */
    private void applyWeatherData(boolean changeToCustom) {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        mWeatherData.saveToPreference(prefs, "weather_data");

        EventBus.getDefault().postSticky(new WeatherDataChangedEvent(mWeatherData, false));

        if (changeToCustom) {
            ListPreference preferenceList = findPreference("preset");
            if (preferenceList != null) {
                preferenceList.setValue("custom");
            }
        }
    }

    /**
     * Covers only rain-related controls; fog, wind and snow stay usable while it snows.
     */
    private void enableOrDisableRainPreferences(boolean enable) {
        mRainChancePreference.setEnabled(enable);
        mRainIntensityPreference.setEnabled(enable);
        mStorminessPreference.setEnabled(enable);
        mRainColorPreference.setEnabled(enable);
    }

    /**
     * Any positive snow intensity counts as snowing, so even 0.01 disables the rain controls.
     */
    private boolean isSnowing() {
        return mWeatherData.mSnowIntensity > 0.0;
    }

    /**
     * Copies every weather field into its control, so all seven preferences must have been found.
     */
    private void syncPreferencesToWeatherData() {
        mFogPreference.setProgress((float) mWeatherData.mFogDensity, false);
        mRainChancePreference.setProgress((float) mWeatherData.mChanceOfRain, false);
        mRainIntensityPreference.setProgress((float) mWeatherData.mRainIntensity, false);
        mStorminessPreference.setProgress((float) mWeatherData.mStorminess, false);
        mRainColorPreference.setColor(mWeatherData.mRainColor);
        mSnowIntensityPreference.setProgress((float) mWeatherData.mSnowIntensity, false);
        mWindPreference.setProgress((float) mWeatherData.mWindSpeed, false);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.customize_preferences, rootKey);

        Preference backPreference = findPreference("back");
        if (backPreference != null) {
            // Pops only while attached and when the back stack has an entry; otherwise the tap
            // does nothing.
            backPreference.setOnPreferenceClickListener(preference -> {
                if (isAdded()) {
                    FragmentManager fragmentManager = getParentFragmentManager();
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStack();
                    }
                }

                return true;
            });
        }

        SwitchPreference scrollingPreference = findPreference("parallax");
        if (scrollingPreference != null) {
            // The event carries no value; it only signals that one of the three scroll switches
            // changed.
            scrollingPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                EventBus.getDefault().postSticky(new ScrollSettingsChangedEvent());

                return true;
            });
        }

        scrollingPreference = findPreference("scroll_rain");
        if (scrollingPreference != null) {
            scrollingPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                EventBus.getDefault().postSticky(new ScrollSettingsChangedEvent());

                return true;
            });
        }

        scrollingPreference = findPreference("scroll_rain_inverted");
        if (scrollingPreference != null) {
            scrollingPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                EventBus.getDefault().postSticky(new ScrollSettingsChangedEvent());

                return true;
            });
        }

        SeekBarPreference dimPreference = findPreference("dim_amount");
        if (dimPreference != null) {
            dimPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                EventBus.getDefault().postSticky(new DimAmountChangedEvent((Float)newValue));

                return true;
            });
        }

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Loaded before the final syncPreferencesToWeatherData call, which shows this stored
        // weather in the controls.
        mWeatherData = WeatherData.fromPreference(prefs, "weather_data");

        ListPreference presetListPreference = findPreference("preset");
        if (presetListPreference != null) {
            // This listener reads mFogPreference, which is assigned further down; that works
            // because it runs only on a later user change.
            presetListPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                String newValueStr = (String)newValue;
                boolean isCustom = newValueStr.equals("custom");

                if (!isCustom) {
                    mWeatherData = Presets.parseString(newValueStr);

                    // Presets whose fog is not effective keep the fog slider's current value
                    // instead of the preset's.
                    if (!mWeatherData.mFogEffective) {
                        mWeatherData.mFogDensity = mFogPreference.getProgress();
                    }

                    syncPreferencesToWeatherData();
                    enableOrDisableRainPreferences(!isSnowing());
                }

                // For "custom" the current weather is only saved and posted again; for a named
                // preset the list keeps the new value.
                applyWeatherData(isCustom);

                return true;
            });
        }

        mFogPreference = findPreference("fog_density");
        if (mFogPreference != null) {
            // Each weather slider writes one field, then saves and posts the whole weather and
            // switches the preset to "custom".
            mFogPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mWeatherData.mFogDensity = (Float)newValue;
                applyWeatherData(true);

                return true;
            });
        }

        mRainChancePreference = findPreference("rain_chance");
        if (mRainChancePreference != null) {
            mRainChancePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mWeatherData.mChanceOfRain = (Float)newValue;
                applyWeatherData(true);

                return true;
            });
        }

        mRainIntensityPreference = findPreference("rain_intensity");
        if (mRainIntensityPreference != null) {
            mRainIntensityPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mWeatherData.mRainIntensity = (Float)newValue;
                applyWeatherData(true);

                return true;
            });
        }

        mStorminessPreference = findPreference("storminess");
        if (mStorminessPreference != null) {
            mStorminessPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mWeatherData.mStorminess = (Float)newValue;
                applyWeatherData(true);

                return true;
            });
        }

        mRainColorPreference = findPreference("rain_color");
        if (mRainColorPreference != null) {
            mRainColorPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // A null color falls back to 0xff000000.
                mWeatherData.mRainColor = (newValue != null) ? (Integer)newValue : 0xff000000;
                applyWeatherData(true);

                return true;
            });
        }

        mSnowIntensityPreference = findPreference("snow_intensity");
        if (mSnowIntensityPreference != null) {
            mSnowIntensityPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mWeatherData.mSnowIntensity = (Float)newValue;
                // Checked on every snow change, so dragging snow back to zero enables the rain
                // controls again.
                enableOrDisableRainPreferences(!isSnowing());
                applyWeatherData(true);

                return true;
            });
        }

        mWindPreference = findPreference("wind_speed");
        if (mWindPreference != null) {
            mWindPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mWeatherData.mWindSpeed = (Float)newValue;
                applyWeatherData(true);

                return true;
            });
        }

        SeekBarPreference scalePreference = findPreference("rain_scale");
        if (scalePreference != null) {
            scalePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                EventBus.getDefault().postSticky(new RainScaleChangedEvent((Float)newValue));

                return true;
            });
        }

        Preference resetScalePreference = findPreference("reset_rain_scale");
        if (resetScalePreference != null) {
            resetScalePreference.setOnPreferenceClickListener(preference -> {
                if (scalePreference != null) {
                    scalePreference.setProgress(0.5f);
                }

                return true;
            });
        }

        // Runs last, after every control has been looked up.
        syncPreferencesToWeatherData();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Color preferences are shown through the color picker's own dialog fragment, targeted at
        // this fragment so the chosen color comes back to this preference screen.
        if (preference instanceof ColorPreference) {
            ColorPreferenceFragment fragment = ColorPreferenceFragment.newInstance(preference.getKey());
            //noinspection deprecation
            fragment.setTargetFragment(this, 0);
            fragment.show(getParentFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Synchronization defaults to off, so the customization category stays enabled until it is
        // turned on.
        boolean syncedWeather = prefs.getBoolean("weather_synchronize", false);

        PreferenceCategory category = findPreference("weather_customization");
        if (category != null) {
            category.setEnabled(!syncedWeather);
        }

        // Checked again on every resume against the current snow intensity.
        enableOrDisableRainPreferences(!isSnowing());
    }
}
