/*
 * Per-flake state that SnowSimulator creates, advances and removes; fields are package-private for
 * direct access.
 */
package org.ralderel.rainpaper.simulation;

public class Snowflake {
    int mShapeIndex;
    double mTimeAlive;
    double mPositionX;
    double mPositionY;
    double mScale;
    double mVelocityX;
    double mVelocityY;
    double mRotation;
    double mAngularVelocity;
    double mSinOffset;
    double mSkidTimer;
}
