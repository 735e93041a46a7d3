package org.ralderel.rainpaper.api;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the result of saving the current background.
 */
public class SaveBackgroundResult implements Parcelable {
    /** Boolean indicating success. */
    public boolean mSuccess;
    /** The output URI of the save operation. */
    public Uri mOutputUri;
    /** An error message if the operation fails. */
    public String mErrorMessage;

    /** Creator for the Parcelable interface. */
    public static final Creator<SaveBackgroundResult> CREATOR = new Creator<SaveBackgroundResult>() {
        @Override
        public SaveBackgroundResult createFromParcel(Parcel in) {
            return new SaveBackgroundResult(in);
        }

        @Override
        public SaveBackgroundResult[] newArray(int size) {
            return new SaveBackgroundResult[size];
        }
    };

    private SaveBackgroundResult(Parcel in) {
        readFromParcel(in);
    }

    private SaveBackgroundResult(boolean success, Uri outputUri, String errorMessage) {
        mSuccess = success;
        mOutputUri = outputUri;
        mErrorMessage = errorMessage;
    }

    /**
     * Creates a {@link SaveBackgroundResult} representing a failure state with
     * a given error message.
     */
    public static SaveBackgroundResult createFailure(String errorMessage) {
        // A failure never carries a URI, and a success never carries an error message.
        return new SaveBackgroundResult(false, null, errorMessage);
    }

    /** Creates a {@link SaveBackgroundResult} representing a success state. */
    public static SaveBackgroundResult createSuccess(Uri outputUri) {
        return new SaveBackgroundResult(true, outputUri, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (byte, Uri, String) must match readFromParcel exactly, or every later
        // field is misread.
        dest.writeByte((byte)(mSuccess ? 1 : 0));
        dest.writeParcelable(mOutputUri, flags);
        dest.writeString(mErrorMessage);
    }

    public void readFromParcel(Parcel in) {
        // Any nonzero byte reads back as true.
        mSuccess = in.readByte() != 0;
        // Uri's class loader is passed so readParcelable can build the Uri; a null Uri written by
        // writeParcelable reads back as null.
        mOutputUri = in.readParcelable(Uri.class.getClassLoader());
        mErrorMessage = in.readString();
    }
}
