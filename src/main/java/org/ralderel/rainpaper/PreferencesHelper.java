/*
 * Seeds first-run settings once, guarded by the has_default_values flag in the default shared
 * preferences. It loads the XML defaults, a separate private preferences file with a 24-hour
 * refresh_interval, a rain preset weather record and the bundled default background. The flag is
 * written in the same final edit as the other values, so any call before that edit repeats the
 * whole setup.
 */
package org.ralderel.rainpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.ralderel.rainpaper.backgrounds.BackgroundStorageHelper;
import org.ralderel.rainpaper.utils.TimeUtils;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;

public class PreferencesHelper {
    public static void setDefaultPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("has_default_values", false)) {
            // With readAgain false, the platform skips this if it has already applied these
            // defaults; existing keys are never overwritten.
            PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

            // readAgain true re-reads this XML into the named file even if it was read before.
            PreferenceManager.setDefaultValues(context, "Reddit", Context.MODE_PRIVATE,
                    R.xml.reddit_default_preferences, true);
            // This is written after setDefaultValues, so it replaces whatever refresh_interval the
            // XML supplied.
            context.getSharedPreferences("Reddit", Context.MODE_PRIVATE).edit()
                    .putLong("refresh_interval", TimeUtils.hoursToMilliseconds(24))
                    .apply();

            WeatherData rain = Presets.getRainPreset();
            // The preset object is changed before saving, so only the stored record gets fog
            // density 0.2.
            rain.mFogDensity = 0.2;
            rain.saveToPreference(preferences, "weather_data");

            // false keeps setup from posting a SetBackgroundEvent.
            new BackgroundStorageHelper(context).setDefaultBackground(false);

            preferences.edit()
                    .putBoolean("has_default_values", true)
                    .putFloat("rain_scale", 0.5f)
                    .putLong("weather_sync_interval",
                            TimeUtils.hoursToMilliseconds(3))
                    .putString("preset", "rain")
                    .apply();
        }
    }
}
