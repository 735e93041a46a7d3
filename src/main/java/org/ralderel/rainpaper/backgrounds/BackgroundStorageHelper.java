/*
 * Stores the wallpaper background as a URI string and JSON metadata in the default shared
 * preferences, with bitmaps written as a JPEG into the app's private files directory. The bitmap
 * and default-asset paths both end in setBackgroundFromUri, which records the preferences and can
 * post a SetBackgroundEvent on the default EventBus. copyBackgroundTo reads that same fixed file,
 * so it reflects the last saved bitmap, not a URI set directly.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import org.greenrobot.eventbus.EventBus;
import org.ralderel.rainpaper.events.SetBackgroundEvent;

public class BackgroundStorageHelper {
    /**
     * Used for preferences, the files directory and the assets.
     */
    private final Context mContext;

    public BackgroundStorageHelper(Context context) {
        mContext = context;
    }

    public void setBackgroundFromUri(Uri uri, BackgroundMetadata metadata,
                                     boolean broadcastChange) {
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // subscriber of the event below already sees the new values.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("background_image", uri.toString())
                .putString("background_metadata", metadata.toJson())
                .apply();

        if (broadcastChange) {
            EventBus.getDefault().post(new SetBackgroundEvent(uri));
        }
    }

    /**
     * The name is fixed, so each bitmap save overwrites the previous one.
     */
    private File getBackgroundFile() {
        return new File( mContext.getFilesDir(), "background.jpg");
    }

    public void setBackgroundFromBitmap(Bitmap bitmap, BackgroundMetadata metadata,
                                        boolean broadcastChange) {
        // Save the bitmap to the background file, then point the preferences at it
        File file = getBackgroundFile();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

        } catch (Exception e) {
            Log.e("BackgroundStorageHelper", e.toString());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e("BackgroundStorageHelper", e.toString());
                }
            }
        }
        // This runs even when the write failed, so the preferences then point at whatever the file
        // holds.
        setBackgroundFromUri(Uri.fromFile(file), metadata, broadcastChange);
    }

    public void setDefaultBackground(boolean broadcastChange) {
        Bitmap bitmap;
        try {
            InputStream ims = mContext.getAssets().open("images/background.jpg");
            bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
        } catch (Exception e){
            // Any exception while opening or closing the asset, or while decoding it, becomes an
            // unchecked exception for the caller.
            throw new RuntimeException("Could not set default background!");
        }
        setBackgroundFromBitmap(bitmap, new BackgroundMetadata("default"), broadcastChange);
        // The bitmap is created here and is only used by the save above, so it is released
        // straight away.
        bitmap.recycle();
    }

    public BackgroundMetadata getBackgroundMetadata() {
        String metadataStr = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("background_metadata", null);

        // There is no metadata until a background has been set.
        if (metadataStr == null) {
            return null;
        }

        return BackgroundMetadata.fromJson(metadataStr);
    }

    public void copyBackgroundTo(File outputFile) throws IOException {
        FileInputStream inStream = new FileInputStream(getBackgroundFile());
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = null;
        try {
            // append false truncates any existing output file before the copy.
            outChannel = new FileOutputStream(outputFile, false).getChannel();
            // Copies the whole file, starting at offset 0, in one channel transfer.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }
}
