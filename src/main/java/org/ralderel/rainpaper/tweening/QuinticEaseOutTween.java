/*
 * Eases a Tweenable double from its start value to a destination over a duration; call update with
 * elapsed time each frame until isFinished is true.
 */
package org.ralderel.rainpaper.tweening;

public class QuinticEaseOutTween {
    private Tweenable<Double> mValue;
    private double mStartValue, mEndValue, mProgression, mDuration;
    
    public QuinticEaseOutTween(Tweenable<Double> value, double destination, double duration) {
        mValue = value;
        mStartValue = value.get();
        mEndValue = destination;
        mProgression = 0f;
        mDuration = duration;
    }

    public boolean isFinished() {
        return mProgression >= mDuration;
    }
    
    public void update(double dt) {
        if (mProgression == 0) {
            mStartValue = mValue.get();
        }
        
        mProgression = Math.min(mProgression + dt, mDuration);
        double alpha = mProgression / mDuration;
        // Quintic ease-out 1+(a-1)^5: a=0.5 gives 1-0.03125=0.96875, so most of the movement
        // happens early.
        alpha = Math.pow(alpha - 1, 5) + 1;
        double val = (mEndValue - mStartValue) * alpha + mStartValue;
        mValue.set(val);
    }
}
