/*
 * Checked exception carrying an integer error code, which only code in this package can read.
 */
package org.ralderel.rainpaper.weather;

public class WeatherSyncException extends Exception {
    private final int mErrorCode;

    public WeatherSyncException(int errorCode) {
        super();
        mErrorCode = errorCode;
    }

    int getErrorCode() {
        return mErrorCode;
    }
}
