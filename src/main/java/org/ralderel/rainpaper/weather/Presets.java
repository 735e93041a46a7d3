package org.ralderel.rainpaper.weather;

import android.graphics.Color;

/**
 * Fixed weather templates. Getters return copies so callers may mutate the result without altering
 * the shared preset.
 */
public abstract class Presets {

    /**
     * Never exposed directly; the copy constructor in each getter keeps these immutable in
     * practice.
     */
    private static WeatherData mClearPreset = new WeatherData();

    private static WeatherData mDrizzlePreset = new WeatherData();

    private static WeatherData mRainPreset = new WeatherData();

    private static WeatherData mSnowPreset = new WeatherData();

    private static WeatherData mStormPreset = new WeatherData();

    static {
        // Clear leaves mWindSpeed at its constructor default of 0.0.
        mClearPreset.mChanceOfRain = 0.0;
        mClearPreset.mRainIntensity = 0.0;
        mClearPreset.mStorminess = 0.0;
        mClearPreset.mFogDensity = 0.0;
        mClearPreset.mRainColor = Color.BLACK;
        mClearPreset.mFogEffective = true;

        mDrizzlePreset.mChanceOfRain = 0.25;
        mDrizzlePreset.mRainIntensity = 0.25;
        mDrizzlePreset.mStorminess = 0.0;
        mDrizzlePreset.mFogDensity = 0.13;
        mDrizzlePreset.mRainColor = Color.BLACK;
        mDrizzlePreset.mWindSpeed = 0.0;
        mDrizzlePreset.mFogEffective = true;

        mRainPreset.mChanceOfRain = 0.7;
        mRainPreset.mRainIntensity = 0.35;
        mRainPreset.mStorminess = 0.0;
        mRainPreset.mFogDensity = 0.2;
        mRainPreset.mRainColor = Color.BLACK;
        mRainPreset.mWindSpeed = 0.0;
        mRainPreset.mFogEffective = true;

        mSnowPreset.mChanceOfRain = 0.0;
        mSnowPreset.mRainIntensity = 0.0;
        // Snow is the only preset with nonzero snow intensity and the only one that turns fog
        // effects off.
        mSnowPreset.mSnowIntensity = 1.0;
        mSnowPreset.mStorminess = 0.0;
        mSnowPreset.mFogDensity = 0.0;
        mSnowPreset.mRainColor = Color.BLACK;
        mSnowPreset.mWindSpeed = 0.0;
        mSnowPreset.mFogEffective = false;

        // Storm is the only preset with wind and full storminess.
        mStormPreset.mChanceOfRain = 1.0;
        mStormPreset.mRainIntensity = 1.0;
        mStormPreset.mStorminess = 1.0;
        mStormPreset.mFogDensity = 0.2;
        mStormPreset.mRainColor = Color.BLACK;
        mStormPreset.mWindSpeed = 0.5;
        mStormPreset.mFogEffective = true;
    }

    public static WeatherData getClearPreset() {
        return new WeatherData(mClearPreset);
    }

    public static WeatherData getRainPreset() {
        return new WeatherData(mRainPreset);
    }

    /**
     * Case-sensitive name lookup; a null name throws NullPointerException from the switch.
     */
    public static WeatherData parseString(String name) {
        switch (name) {
            case "clear":
                return new WeatherData(mClearPreset);
            case "drizzle":
                return new WeatherData(mDrizzlePreset);
            case "rain":
                return new WeatherData(mRainPreset);
            case "storm":
            // "fallout" is an alias that shares the storm settings.
            case "fallout":
                return new WeatherData(mStormPreset);
            case "snow":
                return new WeatherData(mSnowPreset);
        }

        // we'll default to clear
        return new WeatherData(mClearPreset);
    }

}
