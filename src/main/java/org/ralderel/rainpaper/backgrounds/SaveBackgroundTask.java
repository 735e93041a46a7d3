/*
 * Saves one background off the main thread by connecting to the source that produced it and asking
 * that source to write the image into the given directory. doInBackground opens a connection
 * through BackgroundSourceManager using the metadata's source id. It calls saveImage and, once
 * connected, disconnects in a finally block. Every failure path there yields null. onPostExecute
 * turns the result into one ResultCallbacks outcome and then reports that the task finished, while
 * a cancelled task reports only the finish. The context is held weakly and read again on the main
 * thread to look up message strings.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.api.BackgroundSourceConnection;
import org.ralderel.rainpaper.api.IBackgroundSource;
import org.ralderel.rainpaper.api.SaveBackgroundResult;

/**
 * Task for saving a background to an output directory.
 */
public class SaveBackgroundTask extends AsyncTask<BackgroundMetadata, Void, SaveBackgroundResult> {

    private static final String TAG = "SaveBackgroundTask";

    private final ResultCallbacks mCallbacks;
    private final String mOutputDirectory;
    /**
     * Held as a WeakReference so the task itself does not keep the context reachable. It is
     * dereferenced both when creating the connection and when building result messages.
     */
    private final WeakReference<Context> mContext;

    /**
     * Callbacks for the background save task.
     */
    public interface ResultCallbacks {
        public void onSaveSuccess(String message, Uri outputUri);
        public void onSaveFailure(String message);
        public void onSaveTaskFinished();
    }

    /**
     * Constructs a new task.
     * @param context The context.
     * @param callbacks The save result callbacks.
     * @param outputDirectory The directory to write the image to.
     */
    public SaveBackgroundTask(WeakReference<Context> context, ResultCallbacks callbacks, String outputDirectory) {
        super();

        mContext = context;
        mCallbacks = callbacks;
        mOutputDirectory = outputDirectory;
    }

    @Override
    protected SaveBackgroundResult doInBackground(BackgroundMetadata... background) {
        // Only the first metadata argument is used; any further ones passed to execute are
        // ignored.
        BackgroundMetadata backgroundInfo = background[0];
        BackgroundSourceConnection connection = BackgroundSourceManager
                .createConnection(mContext.get(), backgroundInfo.getSourceId());

        if (connection == null) {
            Log.e(TAG, "Saving failed because connection could not be created!");
            return null;
        }

        // Blocks this worker thread until the connection is bound or fails. The finally block
        // disconnects on the null-source, success and RemoteException paths alike.
        if (connection.synchronousConnect()) {
            try {
                IBackgroundSource source = connection.getSource();
                if (source == null) {
                    return null;
                }

                return source.saveImage(backgroundInfo, mOutputDirectory);
            } catch (RemoteException e) {
                Log.e(TAG, "Unexpected error while saving background", e);
            } finally {
                connection.disconnect();
            }
        } else {
            Log.e(TAG, "Could not connect to background source for saving image.");
            return null;
        }

        // Reached only when saveImage threw RemoteException, so the caller sees a null result.
        return null;
    }

    @Override
    protected void onCancelled(SaveBackgroundResult saveBackgroundResult) {
        super.onCancelled(saveBackgroundResult);

        // A cancelled task skips onPostExecute, so this is where the caller learns a cancelled
        // task has ended.
        mCallbacks.onSaveTaskFinished();
    }

    @Override
    protected void onPostExecute(SaveBackgroundResult saveBackgroundResult) {
        super.onPostExecute(saveBackgroundResult);

        if (saveBackgroundResult != null) {
            if (saveBackgroundResult.mSuccess) {
                mCallbacks.onSaveSuccess(mContext.get().getString(R.string.image_saved),
                        saveBackgroundResult.mOutputUri);
            } else {
                mCallbacks.onSaveFailure(saveBackgroundResult.mErrorMessage);
            }
        } else {
            // A null result covers every failure in doInBackground: no connection, failed connect,
            // null source or remote error. It also covers sources such as VideoSource whose
            // saveImage returns null, and all of these are reported with the save_unsupported
            // message.
            mCallbacks.onSaveFailure(mContext.get().getString(R.string.save_unsupported));
        }

        // Runs after both the success and failure callbacks, so each completed run ends with a
        // finish signal.
        mCallbacks.onSaveTaskFinished();
    }

}
