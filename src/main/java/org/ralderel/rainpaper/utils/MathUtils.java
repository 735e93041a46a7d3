package org.ralderel.rainpaper.utils;

/**
 * Stateless numeric helpers shared by weather blending and bitmap loading.
 */
public abstract class MathUtils {
    /**
     * Gets the bezier curve component at a specific point in a four point bezier curve.
     * @param t interpolation amount on the line (from 0.0 to 1.0)
     * @param a first component of control point
     * @param b second component of control point
     * @param c third component of control point
     * @param d fourth component of control point
     * @return component at given point on curve
     */
    public static double bezier(double t, double a, double b, double c, double d) {
        // Cubic Bernstein form; t=0 gives a, t=1 gives d, t=0.5 gives (a+3b+3c+d)/8.
        return (1.0 - t) * (1.0 - t) * (1.0 - t) * a + (1.0 - t) * (1.0 - t) * 3.0 * t * b
                + (1.0 - t) * 3.0 * t * t * c + t * t * t * d;
    }

    /**
     * Clamps a value to a specified range.
     * @param value value to clamp
     * @param min minimum value that will be returned
     * @param max maximum value that will be returned
     * @return value bounded between given boundaries
     */
    public static double clamp(double value, double min, double max) {
        // If min exceeds max, min wins.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Finds a suitable bitmap sample size to fit the given required dimensions.
     * @param width original bitmap width
     * @param height original bitmap height
     * @param reqWidth desired scaled width
     * @param reqHeight desired scaled height
     * @return suitable sample size
     */
    public static int findSuitableSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // The sample size is always a power of two, and 1 whenever the source already fits.
        if (width > reqWidth || height > reqHeight) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;

            int actualSize = 1;
            // Doubles while half the size still exceeds the target. Example: 4000x3000 to 1000x750
            // gives halves 2000x1500, loop stops at 2, result 2.
            while (halfWidth / actualSize > reqWidth || halfHeight / actualSize > reqHeight) {
                actualSize *= 2;
            }

            return actualSize;
        }

        return 1;
    }

    /**
     * Linearly interpolates between two values.
     * @param a first value
     * @param b second value
     * @param t interpolation amount on the line (from 0.0 to 1.0)
     * @return interpolated value
     */
    public static double lerp(double a, double b, double t) {
        // t outside 0..1 extrapolates; nothing is clamped here.
        return (1 - t) * a + t * b;
    }

    /**
     * Rounds the given value to the nearest multiple of 4
     * @param n value
     * @return rounded value
     */
    public static int roundMul4(int n) {
        // Adding 2 then clearing the low two bits rounds halves upward: 5 becomes 4, 6 becomes 8,
        // -2 becomes 0.
        return (n + 2) & ~0x3;
    }

    /**
     * Interpolates between two saturation (0.0 to 1.0) values.
     * @param current previous value to interpolate between
     * @param newValue target value to interpolate between
     * @return saturated number interpolated between the two given values
     */
    public static double saturatedAverage(double current, double newValue) {
        // A plain midpoint, clamped to 0..1; repeated calls weight recent values more heavily.
        return clamp((current + newValue) / 2.0, 0.0, 1.0);
    }
}
