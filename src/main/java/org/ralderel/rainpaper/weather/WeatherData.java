/*
 * Holds the normalized weather values that drive the rain, snow and fog effects, and builds them
 * from parsed conditions or from stored JSON. constructFromConditions walks the WeatherCondition
 * entries in order. The first contribution to each value is taken as is, and later ones are
 * averaged in with MathUtils.saturatedAverage, so later conditions weigh more. fromPreference and
 * saveToPreference round-trip the whole object as JSON through SharedPreferences with Gson.
 */
package org.ralderel.rainpaper.weather;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.ralderel.rainpaper.utils.MathUtils;

/**
 * This class represents information about weather used by the system to simulate rain and other
 * particle effects.
 */
public class WeatherData {

    /**
     * These values are meant to lie in 0.0 to 1.0, and every averaging step in
     * constructFromConditions clamps to that range.
     */
    public double mChanceOfRain;
    public double mRainIntensity;
    public double mSnowIntensity;

    public double mStorminess;
    public double mFogDensity;

    public boolean mFogEffective;

    /**
     * Packed ARGB color, of which describe prints only the RGB channels.
     */
    public int mRainColor;

    public double mWindSpeed;

    public WeatherData() {
        mChanceOfRain = 0.0;
        mRainIntensity = 0.0;
        mSnowIntensity = 0.0;
        mStorminess = 0.0;
        mFogDensity = 0.0;
        mFogEffective = true;
        mRainColor = Color.BLACK;
        mWindSpeed = 0.0;
    }

    /**
     * Field-by-field copy, which Presets uses so that a template object is never handed out.
     */
    public WeatherData(WeatherData other) {
        mChanceOfRain = other.mChanceOfRain;
        mRainIntensity = other.mRainIntensity;
        mSnowIntensity = other.mSnowIntensity;
        mStorminess = other.mStorminess;
        mFogDensity = other.mFogDensity;
        mFogEffective = other.mFogEffective;
        mRainColor = other.mRainColor;
        mWindSpeed = other.mWindSpeed;
    }

    /**
     * Constructs a WeatherData object from the list of weather conditions in the specified order
     * @param conditions list of well-defined weather conditions
     * @param likelihoodMap likelihood data
     * @return WeatherData object
     */
    public static WeatherData constructFromConditions(List<WeatherCondition> conditions,
            HashMap<Date, Double> likelihoodMap) {
        WeatherData weatherData = new WeatherData();

        // Each value has its own first-seen flag, but fog shares one flag between fog-type
        // conditions and the extra fog of other types, so whichever comes first is taken as is.
        boolean firstRain = false, firstSnow = false, firstFog = false, firstIntensity = false,
                firstStormy = false, firstWind = false;

        for (WeatherCondition condition : conditions) {
            double likelihood = condition.mLikelihood;
            // Clear conditions count as certain. A likelihood below 0.05 is raised to the
            // nearest-in-time value from likelihoodMap, and findSuitableLikelihood gives 0.0 when
            // the condition has no time or no entry lies within 999999 ms.
            if (condition.mType == 0) {
                likelihood = 1.0;
            } else if (likelihood < 0.05) {
                likelihood = Math.max(likelihood, condition.findSuitableLikelihood(likelihoodMap));
            }

            if (condition.mType == 1) {
                if (!firstRain) {
                    weatherData.mChanceOfRain = likelihood;
                    firstRain = true;
                } else {
                    // For example, rain likelihoods of 0.5, 1.0 and 1.0 give 0.5, then 0.75, then
                    // 0.875.
                    weatherData.mChanceOfRain = MathUtils.saturatedAverage(weatherData.mChanceOfRain,
                            likelihood);
                }
                if (!firstIntensity) {
                    weatherData.mRainIntensity = condition.mIntensity;
                    firstIntensity = true;
                } else {
                    weatherData.mRainIntensity = MathUtils.saturatedAverage(
                            weatherData.mRainIntensity, condition.mIntensity);
                }
            } else if (condition.mType == 5) {
                if (!firstSnow) {
                    weatherData.mSnowIntensity = condition.mIntensity;
                    firstSnow = true;
                } else {
                    weatherData.mSnowIntensity = MathUtils.saturatedAverage(
                            weatherData.mSnowIntensity, condition.mIntensity);
                }
            } else if (condition.mType == 4) {
                if (!firstFog) {
                    // A fog-type condition uses its coverage as the density.
                    weatherData.mFogDensity = condition.mCoverage;
                    firstFog = true;
                } else {
                    weatherData.mFogDensity = MathUtils.saturatedAverage(weatherData.mFogDensity,
                            condition.mCoverage);
                }
            }

            if (condition.mAdditionalFog > 0.0) {
                if (!firstFog) {
                    // For example, extra fog of 0.25 gives 0.0875 when it comes first. If density
                    // is already 0.3, averaging with 0.0375 gives about 0.169.
                    weatherData.mFogDensity = condition.mAdditionalFog * 0.35;
                    firstFog = true;
                } else {
                    weatherData.mFogDensity = MathUtils.saturatedAverage(weatherData.mFogDensity,
                            condition.mAdditionalFog * 0.15);
                }
            }

            if (condition.mStorminess > 0.0) {
                if (!firstStormy) {
                    // For example, storminess of 0.8 gives 0.4 when it comes first, and a second
                    // 0.8 averages 0.4 with 0.56 to give 0.48.
                    weatherData.mStorminess = condition.mStorminess * 0.5;
                    firstStormy = true;
                } else {
                    weatherData.mStorminess = MathUtils.saturatedAverage(weatherData.mStorminess,
                            condition.mStorminess * 0.7);
                }
            }

            if (condition.mWindSpeed > 0.0) {
                if (!firstWind) {
                    weatherData.mWindSpeed = condition.mWindSpeed;
                    firstWind = true;
                } else {
                    weatherData.mWindSpeed = MathUtils.saturatedAverage(weatherData.mWindSpeed,
                            condition.mWindSpeed);
                }
            }
        }

        // An empty list returns the constructor defaults, and mFogEffective and mRainColor are
        // never changed here.
        return weatherData;
    }

    public static WeatherData fromPreference(SharedPreferences preferences, String key) {
        String json = preferences.getString(key, "");
        // A missing key or an empty stored string gives null rather than a default object, so
        // callers must handle null.
        if (json.isEmpty()) {
            return null;
        }
        return new Gson().fromJson(json, WeatherData.class);
    }

    public void saveToPreference(SharedPreferences preferences, String key) {
        String json = new Gson().toJson(this, getClass());
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit().putString(key, json).apply();
    }

    public String describe() {
        String description = "";
        description += "mChanceOfRain = " + mChanceOfRain + "\n";
        description += "mRainIntensity = " + mRainIntensity + "\n";
        description += "mSnowIntensity = " + mSnowIntensity + "\n";
        description += "mStorminess = " + mStorminess + "\n";
        description += "mFogDensity = " + mFogDensity + "\n";
        description += "mFogEffective = " + mFogEffective + "\n";
        description += "mRainColor = (" + Color.red(mRainColor) + ", " + Color.green(mRainColor) + ", " + Color.blue(mRainColor) + ")\n";
        description += "mWindSpeed = " + mWindSpeed + "\n";
        return description;
    }

}
