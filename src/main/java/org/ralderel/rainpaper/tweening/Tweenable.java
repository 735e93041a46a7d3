package org.ralderel.rainpaper.tweening;

/**
 * A value that tweens read and write.
 */
public class Tweenable {
    private Object mValue;

    public Tweenable(Object value) {
        mValue = value;
    }

    public Object get() {
        return mValue;
    }

    public void set(Object value) {
        mValue = value;
    }
}
