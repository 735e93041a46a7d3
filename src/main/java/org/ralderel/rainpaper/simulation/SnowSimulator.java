/*
 * Simulates snowflakes in plain Java: setAreaSize derives capacity and speed factors from a
 * 1280x720 reference, and each simulate call moves every flake, removes those past the bottom
 * edge, then spawns a few more. getSnowflakes returns the same list that simulate edits.
 */
package org.ralderel.rainpaper.simulation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.ralderel.rainpaper.utils.MathUtils;

public class SnowSimulator {
    private final Random mRandom = new Random();
    private int mAreaWidth = 0;
    private int mAreaHeight = 0;
    private double mAreaFactor = 1.0;
    private double mVerticalFactor = 1.0;
    private int mSnowflakeCapacity = 128;
    private SnowProperties mSnowProperties = new SnowProperties();
    private final List<Snowflake> mSnowflakes = new ArrayList<>(1024);

    private Snowflake newFlake() {
        final Snowflake flake = new Snowflake();

        flake.mShapeIndex = mRandom.nextInt(4);
        flake.mTimeAlive = 0.0;
        flake.mPositionX = mRandom.nextDouble() * mAreaWidth;
        // Flakes start between one area height above the top and the top edge, so they enter
        // gradually.
        flake.mPositionY = MathUtils.lerp(-mAreaHeight, 0.0, mRandom.nextDouble());
        flake.mScale = MathUtils.lerp(mSnowProperties.mMinScale, mSnowProperties.mMaxScale, mRandom.nextDouble());

        flake.mVelocityX = 0.0;
        // Fall speed in pixels per second, e.g. intensity 0.5 gives 190 to 240 at height 720,
        // scaled by height/720.
        flake.mVelocityY = MathUtils.lerp(150.0 + 80.0 * mSnowProperties.mSnowIntensity, 200.0 + 80.0 * mSnowProperties.mSnowIntensity, mRandom.nextDouble()) * mVerticalFactor;
        flake.mRotation = 0.0;

        flake.mAngularVelocity = 1.0;
        flake.mSinOffset = mRandom.nextDouble() * 5.0;
        flake.mSkidTimer = 0.0;

        return flake;
    }

    private boolean updateFlake(final Snowflake flake, final double dt) {
        flake.mTimeAlive += dt;

        flake.mSkidTimer += dt;

        // Every 0.05 s a flake has a 50% chance of a wind gust of 150 times wind strength added
        // sideways.
        if (flake.mSkidTimer >= 0.05) {
            final double skidChance = 0.5;
            if (mRandom.nextDouble() < skidChance) {
                flake.mVelocityX += 150.0 * mSnowProperties.mWindStrength;
            }
            flake.mSkidTimer = 0.0;
        }

        final double sin = Math.sin(flake.mTimeAlive * 2.5 + flake.mSinOffset);
        flake.mPositionX += flake.mVelocityX * dt + sin * 50 * dt;
        flake.mPositionY += flake.mVelocityY * dt;

        if (flake.mPositionY > mAreaHeight)
            return false;

        flake.mRotation += flake.mAngularVelocity * dt;

        // Sideways velocity loses 30% per update, not per second, so gusts fade over a few steps.
        flake.mVelocityX *= 0.7;


        return true;
    }



    public SnowProperties getSnowProperties() {
        return mSnowProperties;
    }


    public List<Snowflake> getSnowflakes() {
        return mSnowflakes;
    }


    public void setAreaSize(final int width, final int height) {
        mAreaWidth = width;
        mAreaHeight = height;
        // e.g. 1920x1080 gives area factor 2.25, vertical factor 1.5 and capacity 1152.
        mAreaFactor = (width * height) / (1280.0 * 720.0);
        mVerticalFactor = height / 720.0;
        mSnowflakeCapacity = (int)(mAreaFactor * 512.0);
    }


    public void setSnowProperties(final SnowProperties properties) {
        mSnowProperties = properties;
    }


    public void simulate(final double dt) {

        // update and remove all flakes that went off-screen
        final Iterator<Snowflake> it = mSnowflakes.iterator();
        while (it.hasNext()) {
            final Snowflake flake = it.next();
            if (!updateFlake(flake, dt)) {
                it.remove();
            }
        }

        // create new flakes up to capacity
        final int snowCount = (int)Math.min(mSnowflakeCapacity, Math.floor(mSnowflakeCapacity * mSnowProperties.mSnowIntensity));
        // The target above is capacity times intensity, capped at capacity (512 at 0.3 gives 153);
        // each call adds at most 8 × area factor × a random fraction, so snow builds up over
        // several steps.
        final int maxCreate = (int)(8.0 * mAreaFactor * mRandom.nextDouble());

        int i = 0;
        for (; mSnowflakes.size() < snowCount && i < maxCreate; ++i) {
            mSnowflakes.add(newFlake());
        }
    }



}
