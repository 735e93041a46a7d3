/*
 * Upgrades stored settings from older app versions in one pass. migrate reads the stored version,
 * runs in ascending order each step whose threshold is above it, then writes 225. The steps edit
 * default SharedPreferences, the background source through BackgroundStorage, and reddit history
 * through RedditSource. Several steps catch and log their own failures so later steps still run.
 * Because 225 is then written, a caught failure is not retried on a later start.
 */
package org.ralderel.rainpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.reddit.RedditSource;
import org.ralderel.rainpaper.weather.Presets;
import org.ralderel.rainpaper.weather.WeatherData;

public abstract class Migration {
    public static void migrate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The value is 0 when never stored, so every step would run. RainpaperApplication calls
        // migrate only after its defaults were written, and those set version to 225.
        int version = preferences.getInt("version", 0);

        // Steps whose result feeds a later step raise version to their threshold. For example,
        // stored 170 runs the first two steps, then enters the 194 block with version 175, which
        // the reddit and weather steps read.
        if (version < 173) {
            migrateTo_1_4_0(preferences);
            version = 173;
        }
        if (version < 175) {
            migrateTo_2_0_0(context, preferences);
            version = 175;
        }
        // On any exception each sub-step falls back to a reset: reddit history is cleared, or
        // weather_data is replaced with the rain preset.
        if (version < 194) {
            try {
                RedditSource.get().migrateHistoryToExplicitNames(version);
            } catch (Exception e) {
                Log.e("Migration", "couldn't migrate reddit history", e);
                RedditSource.get().clearHistory();
            }

            try {
                migrateWeatherDataToExplicitNames(preferences, version);
            } catch (Exception e) {
                Log.e("Migration", "couldn't migrate weather data", e);
                preferences.edit().putString("weather_data", new Gson().toJson(Presets.getRainPreset())).apply();
            }

            version = 194;
        }
        if (version < 203) {
            migrateTo_2_5_0(context);
        }
        if (version < 216) {
            migrateTo_2_7_0(preferences);
        }

        // Written unconditionally, so any stored value, including one above 225, ends up as 225.
        preferences.edit()
                .putInt("version", 225)
                .apply();
    }

    /**
     * Rewrites background_metadata from a source class-name string to a numeric source id, and
     * also stores that id under source. On any error it logs and still applies the editor. Puts
     * made before the failure, such as source, are kept.
     */
    private static void migrateTo_1_4_0(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        try {
            String metadata = preferences.getString("background_metadata", "");
            if (!metadata.isEmpty()) {
                JsonElement element = JsonParser.parseString(metadata);
                if (element != null) {
                    JsonObject object = element.getAsJsonObject();
                    String canonicalName = object.get("source").getAsString();
                    int id = sourceIdFromCanonicalName(canonicalName);
                    editor.putInt("source", id);

                    metadata = new BackgroundMetadata(id, false, object.get("user").getAsJsonObject()).toJson();
                    editor.putString("background_metadata", metadata);
                }
            }
        } catch (Exception e) {
            Log.e("Migration", "background metadata migration failed", e);
        }

        editor.apply();
    }

    /**
     * Turns off parallax and sets dim to 0. When the background came from source 1, it copies the
     * current image to a private file and switches to source 2. The bundle lists that file as both
     * the only image and the crop target.
     */
    private static void migrateTo_2_0_0(Context context, SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("parallax", false);
        editor.putFloat("dim_amount", 0);
        editor.apply();

        BackgroundStorage backgroundStorage = new BackgroundStorage(context);
        BackgroundMetadata metadata = backgroundStorage.getBackgroundMetadata();

        if (metadata.getSourceId() == 1) {
            File newBackground = new File(context.getFilesDir(), "background-migrated.jpg");
            try {
                backgroundStorage.copyBackgroundTo(newBackground);

                ArrayList<String> images = new ArrayList<>(1);
                images.add(Uri.fromFile(newBackground).toString());

                String cropUri = images.get(0);

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("images", images);
                bundle.putString("cropUri", cropUri);
                backgroundStorage.setBackgroundSource(2, bundle);
            } catch (IOException e) {
                // avoid migrating to the new source if we cannot copy the background out
                Log.e("Migration", "error migrating to gallery source (could not copy background)", e);
            }
        }
    }

    /**
     * Moves source 4 to source 3 with no extra data and leaves other sources untouched.
     */
    private static void migrateTo_2_5_0(Context context) {
        BackgroundStorage backgroundStorage = new BackgroundStorage(context);

        if (backgroundStorage.getBackgroundSourceId() == 4) {
            backgroundStorage.setBackgroundSource(3, null);
        }
    }

    /**
     * When another source is stored, sets weather_source to the string "3" and turns weather sync
     * off. A missing value defaults to "3" and is left alone.
     */
    private static void migrateTo_2_7_0(SharedPreferences preferences) {
        String currentWeatherSource = preferences.getString("weather_source", Integer.toString(3));
        if (!currentWeatherSource.equals(Integer.toString(3))) {
            preferences.edit()
                    .putString("weather_source", Integer.toString(3))
                    .putBoolean("weather_synchronize", false)
                    .apply();
        }
    }

    /**
     * Re-serializes weather_data through Gson. A version above 188, or data without mChanceOfRain,
     * is read with the single-letter keys a to h. For example, version 180 with mChanceOfRain
     * present reads the long keys. An empty or unparsable string, or a missing key, throws
     * JSONException, which migrate catches.
     */
    private static void migrateWeatherDataToExplicitNames(SharedPreferences preferences, int version) throws JSONException {
        String json = preferences.getString("weather_data", "");
        JSONObject object = new JSONObject(json);

        boolean updateToNewSerialization = false;
        // WeatherData may have been written by Gson under obfuscated field names; only data
        // that already carries the plain field names is read with them
        if (version > 188 || !object.has("mChanceOfRain")) {
            updateToNewSerialization = true;
        }

        WeatherData newData = new WeatherData();
        if (updateToNewSerialization) {
            newData.mChanceOfRain = object.getDouble("a");
            newData.mRainIntensity = object.getDouble("b");
            newData.mSnowIntensity = object.getDouble("c");
            newData.mStorminess = object.getDouble("d");
            newData.mFogDensity = object.getDouble("e");
            newData.mFogEffective = object.getBoolean("f");
            newData.mRainColor = object.getInt("g");
            newData.mWindSpeed = object.getDouble("h");
        } else {
            newData.mChanceOfRain = object.getDouble("mChanceOfRain");
            newData.mRainIntensity = object.getDouble("mRainIntensity");
            newData.mSnowIntensity = object.getDouble("mSnowIntensity");
            newData.mStorminess = object.getDouble("mStorminess");
            newData.mFogDensity = object.getDouble("mFogDensity");
            newData.mFogEffective = object.getBoolean("mFogEffective");
            newData.mRainColor = object.getInt("mRainColor");
            newData.mWindSpeed = object.getDouble("mWindSpeed");
        }

        preferences.edit().putString("weather_data", new Gson().toJson(newData)).apply();
    }

    /**
     * Matches by prefix. The reddit fetch service name gives 3, the settings fragment name gives
     * 1, and any other name gives 0.
     */
    private static int sourceIdFromCanonicalName(String name) {
        if (name.startsWith("org.ralderel.rainpaper.reddit.RedditFetchService")) {
            return 3;
        } else if (name.startsWith("org.ralderel.rainpaper.ui.SettingsFragment")) {
            return 1;
        } else {
            return 0;
        }
    }
}
