package org.ralderel.rainpaper.simulation;

import android.graphics.Color;

import org.ralderel.rainpaper.utils.MathUtils;
import org.ralderel.rainpaper.weather.WeatherData;

/**
 * A class used for storing the properties of a {@link RainSimulator}.
 */
public class RainProperties {
    /**
     * At or below this chance of rain, no rain drops are spawned at all.
     */
    private static final double RAIN_CHANCE_THRESHOLD = 0.025;
    /** The minimum radius of a raindrop. */
    public double mMinRadius = 30.0;
    /** The maximum radius of a raindrop. */
    public double mMaxRadius = 70.0;
    /** The amount of dynamic raindrops that can spawn per tick. */
    public int mDynamicRaindropsPerTick = 1;
    /** The probability that a dynamic raindrop will spawn. */
    public double mDynamicRaindropChance = 0.5;
    /** The amount of static raindrops that can spawn per tick. */
    public int mStaticDropsPerTick = 6;
    /** The probability that a static raindrop will spawn. */
    public double mStaticRaindropChance = 0.5;
    /** The rate at which trail fragments are spawned. */
    public double mTrailRate = 1.0;
    /** The required proximity for collisions between dynamic raindrops and the
     * half extent of a wipe quad in pixels. */
    public double mCollisionRadius = 0.65;
    /** The collision radius increase rate based on elapsed ticks. */
    public double mCollisionRadiusIncrease = 0.0002;
    /** The raindrop size increase after a collision. */
    public double mCollisionBoost = 1.0;
    /** The increase multiplier for the raindrop size after a collision. */
    public double mCollisionBoostMultiplier = 0.05;
    /** The rate at which the wipe quad half extent increases based on its
     * x component of velocity. */
    public double mWipeRadiusMultiplier = 0.2;
    /** The probability that a dynamic raindrop will be influenced by gravity. */
    public double mGravityChance = 0.1;
    /** The minimum scale of trail fragments. */
    public double mTrailScaleMin = 0.25;
    /** The maximum scale of trail fragments. */
    public double mTrailScaleMax = 0.35;


    /** The minimum size of a static raindrop. */
    public double mMinStaticDropSize = 3.0;
    /** The maximum size of a static raindrop. */
    public double mMaxStaticDropSize = 7.0;

    /** The probability between [0.0, 1.0] that a bolt of lightning will be produced. */
    public double mLightningChance = 0.0;

    /** The probability that a dynamic raindrop will skid. */
    public double mSkidChance = 0.0;
    /** The minimum amount of movement of a dynamic raindrop when it skids. */
    public double mSkidMinAmount = 0.0;
    /** The maximum amount of movement of a dynamic raindrop when it skids. */
    public double mSkidMaxAmount = 0.0;


    /** The tint applied to the raindrops. */
    public int mRaindropTint = Color.WHITE;


    /**
     * Generates {@link RainProperties} from {@link WeatherData}.
     *
     * @param data The weather data.
     * @param scale The general scaling factor.
     * @param userScale The user's rain scale, from 0.0 to 1.0.
     * @return Will return the newly generated rain properties.
     */
    public static RainProperties fromWeatherData(final WeatherData data, final double scale, final double userScale) {
        // Squaring intensity makes drop radius grow slowly at first, e.g. intensity 0.5 gives
        // 0.25, so mMinRadius is lerp(30,40,0.25), which is 32.5 before scaling.
        final double maxIntensitySqrd = data.mRainIntensity * data.mRainIntensity;

        // Maps the user scale linearly, e.g. 1.0 gives 4.0 and 0 gives 0.25.
        final double userScaleRatio = userScale * 3.75 + 0.25;
        final boolean validRain = (data.mChanceOfRain > RAIN_CHANCE_THRESHOLD);

        // Eases the inputs along a bezier curve before they are used as lerp factors. Static drops
        // use a slightly different second control point, 0.13.
        final double bRainIntensity = MathUtils.bezier(data.mRainIntensity, 0, 0.16, 0.61, 0.98);
        final double bChanceOfRain = MathUtils.bezier(data.mChanceOfRain, 0, 0.16, 0.61, 0.98);

        final double bStaticRainIntensity = MathUtils.bezier(data.mRainIntensity, 0, 0.13, 0.61, 0.98);
        final double bStaticChanceOfRain = MathUtils.bezier(data.mChanceOfRain, 0, 0.13, 0.61, 0.98);

        final RainProperties r = new RainProperties();

        // The int cast truncates, so 3 per tick is reached only when the eased intensity is
        // exactly 1.
        r.mDynamicRaindropsPerTick = validRain ? (int)MathUtils.lerp(1.0, 3.0, bRainIntensity) : 0;
        r.mDynamicRaindropChance = validRain ? MathUtils.lerp(0.0, 0.7, bChanceOfRain) : 0;

        // Truncation again, e.g. factor 0.5 gives 18.85, which becomes 18.
        r.mStaticDropsPerTick = validRain ? (int)MathUtils.lerp(15.6, 22.1, bStaticRainIntensity) : 0;
        r.mStaticRaindropChance = validRain ? MathUtils.lerp(0.0, 0.75, bStaticChanceOfRain) : 0;

        r.mGravityChance = 0.15 * data.mRainIntensity;

        r.mLightningChance = 0.65 * data.mStorminess;

        r.mRaindropTint = data.mRainColor;

        r.mMinStaticDropSize = 6.5 * scale * userScaleRatio;
        r.mMaxStaticDropSize = 10.5 * scale * userScaleRatio;

        r.mMinRadius = MathUtils.lerp(30, 40, maxIntensitySqrd) * scale * userScaleRatio;
        r.mMaxRadius = MathUtils.lerp(50, 75, maxIntensitySqrd) * scale * userScaleRatio;

        // Whichever is stronger, storminess or squared intensity, drives the trail rate.
        r.mTrailRate = MathUtils.lerp(5.0, 10.0, Math.max(data.mStorminess, maxIntensitySqrd));


        r.mSkidChance = data.mWindSpeed * 0.5;
        r.mSkidMinAmount = data.mWindSpeed * 25.0 * scale;
        r.mSkidMaxAmount = data.mWindSpeed * 60.0 * scale;


        return r;
    }
}
