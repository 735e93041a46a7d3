package org.ralderel.rainpaper.tweening;

/**
 * A value that tweens read and write.
 */
public class Tweenable<T> {
    private T mValue;

    public Tweenable(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }
}
