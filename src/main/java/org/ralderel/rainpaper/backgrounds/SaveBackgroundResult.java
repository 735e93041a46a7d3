/*
 * Immutable outcome of a save request. A success carries an output Uri and a null message, and a
 * failure carries a message and a null Uri.
 */
package org.ralderel.rainpaper.backgrounds;

import android.net.Uri;

public class SaveBackgroundResult {
    public final boolean mSuccess;
    public final Uri mOutputUri;
    public final String mErrorMessage;

    /**
     * Private, so that instances come only from the two factories and the fields always agree with
     * mSuccess.
     */
    private SaveBackgroundResult(boolean success, Uri outputUri, String errorMessage) {
        mSuccess = success;
        mOutputUri = outputUri;
        mErrorMessage = errorMessage;
    }

    public static SaveBackgroundResult createSuccess(Uri outputUri) {
        return new SaveBackgroundResult(true, outputUri, null);
    }

    public static SaveBackgroundResult createFailure(String message) {
        return new SaveBackgroundResult(false, null, message);
    }
}
