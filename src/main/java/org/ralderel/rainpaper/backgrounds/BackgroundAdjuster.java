package org.ralderel.rainpaper.backgrounds;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;

/** Utility class used to adjust background images. */
public abstract class BackgroundAdjuster {
    /**
     * Crops the current background to fit in the desired dimensions.
     *
     * <p>If the current background is large enough to fill the desired
     * dimensions, not much will happen besides a standard
     * {@link ThumbnailUtils#extractThumbnail(Bitmap, int, int)}
     * operation.
     *
     * <p>If the current background is smaller than the desired dimensions,
     * the desired dimensions are halved until they fit within the background
     * (or become too small), then the image is cropped.
     *
     * @param unadjustedBitmap  The bitmap to crop
     * @param width             The desired width in pixels
     * @param height            The desired height in pixels
     * @param recyclable        If this is true then the image is recycled after
     *                          being cropped. (Helps reduce the momentary peak
     *                          memory usage.)
     * @param skipRescale       True to skip any image rescaling
     * @return A cropped version of the image
     */
    public static Bitmap adjustBitmap(Bitmap unadjustedBitmap, int width, int height,
            boolean recyclable, boolean skipRescale) {
        Bitmap adjustedBitmap = unadjustedBitmap;
        int currentWidth = adjustedBitmap.getWidth();
        int currentHeight = adjustedBitmap.getHeight();

        if (!skipRescale) {
            // Halve both sides until they fit inside the bitmap. For example, 1920x1080 on an
            // 800x600 image becomes 960x540, then 480x270. The loop also stops once another
            // halving would take a side below 16, so the target can still be larger than the
            // bitmap.
            while (width > currentWidth || height > currentHeight) {
                width >>= 1;
                height >>= 1;

                if ((width >> 1) < 16 || (height >> 1) < 16) {
                    break;
                }
            }
        }

        // The ratios are taken after any halving. A zero height gives an infinite or NaN ratio.
        double desiredAspectRatio = 1.0 * width / height;
        double currentAspectRatio = 1.0 * currentWidth / currentHeight;

        // An exact size match returns the input unchanged and never recycles it.
        if (currentWidth != width || currentHeight != height) {
            if (currentWidth > width || currentHeight > height) {
                // The bitmap is larger in at least one dimension, so extractThumbnail scales and
                // center-crops it. With recyclable set, the input is recycled and callers must not
                // use it again.
                adjustedBitmap = ThumbnailUtils.extractThumbnail(
                        adjustedBitmap, width, height,
                        (recyclable) ? ThumbnailUtils.OPTIONS_RECYCLE_INPUT : 0);

                if (adjustedBitmap != null) {
                    return adjustedBitmap;
                }
            } else if (desiredAspectRatio != currentAspectRatio) {
                // The bitmap is smaller in both dimensions but has a different shape, so it is
                // still cropped to the target ratio.
                adjustedBitmap = ThumbnailUtils.extractThumbnail(
                        adjustedBitmap, width, height,
                        (recyclable) ? ThumbnailUtils.OPTIONS_RECYCLE_INPUT : 0);

                if (adjustedBitmap != null) {
                    return adjustedBitmap;
                }
            } else {
                // The bitmap is smaller in both dimensions with the same ratio, so it is returned
                // as is, without upscaling.
                return adjustedBitmap;
            }

            // This is reached only when extractThumbnail returned null, so the method then returns
            // null.
            Log.w("BackgroundAdjuster", "Couldn't crop image!");
        }

        return adjustedBitmap;
    }
}
