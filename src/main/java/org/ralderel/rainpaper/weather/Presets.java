/*
 * Holds fixed weather templates, which the static initializer fills once. Each accessor and
 * parseString returns a new WeatherData made with the copy constructor, so callers can change the
 * result without altering the shared template.
 */
package org.ralderel.rainpaper.weather;

import android.graphics.Color;

public abstract class Presets {

    /**
     * Shared templates that are only ever copied, never returned directly.
     */
    private static WeatherData sClearPreset = new WeatherData();

    private static WeatherData sDrizzlePreset = new WeatherData();

    private static WeatherData sRainPreset = new WeatherData();

    private static WeatherData sSnowPreset = new WeatherData();

    private static WeatherData sStormPreset = new WeatherData();

    static {
        // Fields not set here, such as the clear preset's wind speed and snow intensity, keep the
        // WeatherData constructor default of 0.0.
        sClearPreset.mChanceOfRain = 0.0;
        sClearPreset.mRainIntensity = 0.0;
        sClearPreset.mStorminess = 0.0;
        sClearPreset.mFogDensity = 0.0;
        sClearPreset.mRainColor = Color.BLACK;
        sClearPreset.mFogEffective = true;

        sDrizzlePreset.mChanceOfRain = 0.25;
        sDrizzlePreset.mRainIntensity = 0.25;
        sDrizzlePreset.mStorminess = 0.0;
        sDrizzlePreset.mFogDensity = 0.13;
        sDrizzlePreset.mRainColor = Color.BLACK;
        sDrizzlePreset.mWindSpeed = 0.0;
        sDrizzlePreset.mFogEffective = true;

        sRainPreset.mChanceOfRain = 0.7;
        sRainPreset.mRainIntensity = 0.35;
        sRainPreset.mStorminess = 0.0;
        sRainPreset.mFogDensity = 0.2;
        sRainPreset.mRainColor = Color.BLACK;
        sRainPreset.mWindSpeed = 0.0;
        sRainPreset.mFogEffective = true;

        sSnowPreset.mChanceOfRain = 0.0;
        sSnowPreset.mRainIntensity = 0.0;
        sSnowPreset.mSnowIntensity = 1.0;
        sSnowPreset.mStorminess = 0.0;
        sSnowPreset.mFogDensity = 0.0;
        sSnowPreset.mRainColor = Color.BLACK;
        sSnowPreset.mWindSpeed = 0.0;
        // Only the snow preset turns mFogEffective off.
        sSnowPreset.mFogEffective = false;

        sStormPreset.mChanceOfRain = 1.0;
        sStormPreset.mRainIntensity = 1.0;
        sStormPreset.mStorminess = 1.0;
        sStormPreset.mFogDensity = 0.2;
        sStormPreset.mRainColor = Color.BLACK;
        sStormPreset.mWindSpeed = 0.5;
        sStormPreset.mFogEffective = true;
    }

    public static WeatherData getClearPreset() {
        return new WeatherData(sClearPreset);
    }

    public static WeatherData getRainPreset() {
        return new WeatherData(sRainPreset);
    }

    public static WeatherData parseString(String name) {
        // Matching is exact and case-sensitive, so "Rain" falls through to the clear default. A
        // null name throws NullPointerException from the string switch.
        switch (name) {
            case "clear":
                return new WeatherData(sClearPreset);
            case "drizzle":
                return new WeatherData(sDrizzlePreset);
            case "rain":
                return new WeatherData(sRainPreset);
            case "storm":
            // "fallout" shares the storm template.
            case "fallout":
                return new WeatherData(sStormPreset);
            case "snow":
                return new WeatherData(sSnowPreset);
        }

        // we'll default to clear
        return new WeatherData(sClearPreset);
    }

}
