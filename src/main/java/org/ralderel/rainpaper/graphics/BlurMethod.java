package org.ralderel.rainpaper.graphics;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap for BlurTask; prepare runs before the background work starts, and blur runs on a
 * worker thread.
 */
public interface BlurMethod {

    /**
     * Sets up states unique to this implementation that should be called from the UI thread
     */
    void prepare();

    /**
     * @param image         Image to blur
     * @param width         Scaled width
     * @param height        Scaled height
     * @param radius        Blur radius
     */
    Bitmap blur(Bitmap image, int width, int height, double radius);

    /**
     * Free up any states used by this image
     */
    void cleanup();
}
