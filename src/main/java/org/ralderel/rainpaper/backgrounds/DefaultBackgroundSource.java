/*
 * Supplies the built-in background. activate decodes an image bundled in the app's assets and
 * stores it through BackgroundStorage, and saveImage copies the stored background into the shared
 * media store. The image never changes, so the source reports no automatic or manual refresh, no
 * network use and a zero interval, and most other callbacks do nothing. initialize keeps one
 * instance per process, which BackgroundSourceManager registers under ID 0.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.RainpaperApplication;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.api.IBackgroundSource;
import org.ralderel.rainpaper.api.IRainpaperServer;
import org.ralderel.rainpaper.api.SaveBackgroundResult;

/**
 * The default background source used by Rainpaper. Uses a background image
 * bundled in the app's assets.
 */
public class DefaultBackgroundSource extends IBackgroundSource.Stub {
    /** File name used when saving the default background. */
    private static final String CREDIT_FILENAME = "alex-example-10000000000.jpg";

    /** Singleton instance. */
    private static DefaultBackgroundSource sInstance;

    /** Rainpaper application context. */
    private final RainpaperApplication mContext;

    private DefaultBackgroundSource(RainpaperApplication context) {
        mContext = context;
    }

    /** Initializes the background source. */
    static DefaultBackgroundSource initialize(RainpaperApplication context) {
        if (sInstance == null) {
            sInstance = new DefaultBackgroundSource(context);
        }

        return sInstance;
    }

    @Override
    public void activate(IRainpaperServer server, Bundle settings) {
        // Populate the default background
        Bitmap defaultBackground;

        try {
            InputStream inputStream = mContext.getAssets().open(
                    "images/background.jpg");

            defaultBackground = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception ex) {
            // Any exception while opening, decoding or closing the asset is rethrown as an
            // unchecked exception without the original cause.
            throw new RuntimeException("Could not activate default background!");
        }

        new BackgroundStorage(mContext).storeBackground(
                defaultBackground, new BackgroundMetadata(0, false), true);

        // The bitmap is recycled right after it is stored, so BackgroundStorage must not keep a
        // reference to it beyond storeBackground.
        defaultBackground.recycle();

        // updateOptions does nothing here; it is called with firstLaunch true because activation
        // is the first time the settings are applied.
        updateOptions(server, settings, true);
    }

    @Override
    public void deactivate() {
        // N/A
    }

    /**
     * Since the image is fixed, these answers turn off automatic and manual refresh and network
     * use, and refresh reports success without doing any work.
     */
    @Override
    public boolean isAutoRefreshEnabled() {
        return false;
    }

    @Override
    public void updateOptions(IRainpaperServer server, Bundle newSettings, boolean firstLaunch) {
        // N/A
    }

    @Override
    public long getRefreshInterval() {
        return 0;
    }

    @Override
    public boolean isManualRefreshSupported() {
        return false;
    }

    @Override
    public boolean isSaveImageSupported() {
        return true;
    }

    @Override
    public boolean refresh(IRainpaperServer server) {
        return true;
    }

    @Override
    public boolean usesNetwork() {
        return false;
    }

    @Override
    public boolean requiresWifi() {
        return false;
    }

    @Override
    public void register(int serverId) {
        // N/A
    }

    @Override
    public void handleCustomIntent(Intent intent) {
        // N/A
    }

    /**
     * Inserts a new JPEG entry into the media store, streams the current background into it, and
     * returns its URI. On failure it returns a result carrying a localized message. The display
     * name is fixed, so every save uses the same name.
     */
    @Override
    public SaveBackgroundResult saveImage(BackgroundMetadata metaData, String outputFilename) {
        Uri dest;
        ContentValues values;
        // From Android Q onward the primary external volume is named explicitly; older versions
        // use the legacy external content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dest = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            dest = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        boolean valid = true;
        Uri newImage;
        values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, CREDIT_FILENAME);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists from Android Q onward, as does IS_PENDING.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Rainpaper");
            // IS_PENDING set to 1 hides the entry from other apps while its bytes are written. It
            // is cleared only after the copy succeeds.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        ContentResolver resolver = mContext.getContentResolver();
        // insert returns null when the provider refuses the entry, and that case is reported as a
        // failure.
        newImage = resolver.insert(dest, values);

        if (newImage == null) {
            valid = false;
            Log.e("DefaultBackgroundSource", "Content Resolver insert returned a null URI.");
        } else {
            // Copy the background to the provided URI
            OutputStream outputStream;
            try {
                // Mode w opens the new entry for writing. A null stream and an IOException both
                // end as failure results.
                outputStream = resolver.openOutputStream(newImage, "w");

                if (outputStream == null) {
                    valid = false;
                    Log.e("DefaultBackgroundSource", "Could not open output stream.");
                } else {
                    // Copy image
                    try {
                        BackgroundStorage storage = new BackgroundStorage(mContext);
                        storage.copyBackgroundTo(outputStream);
                    } catch (IOException ex) {
                        Log.e("DefaultBackgroundSource", "Failed to copy background to external storage", ex);
                        // A copy failure is reported as a failure, without its unfinished entry.
                        valid = false;
                        resolver.delete(newImage, null, null);
                    } finally {
                        try {
                            // The stream is closed after both a successful and a failed copy. A
                            // failure while closing is ignored, so it does not change the result.
                            outputStream.close();
                        } catch (Exception ex) {
                            // Ignore
                        }
                    }
                }
            } catch (IOException e) {
                valid = false;
                Log.e("DefaultBackgroundSource", "Could not open output stream.");
            }
        }

        if (!valid) {
            return SaveBackgroundResult.createFailure(mContext.getString(R.string.error_while_saving_image));
        } else {
            // Finish saving the file
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing the values first means only IS_PENDING is updated, leaving the name,
                // type and path set at insert time as they are.
                values.clear();

                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(newImage, values, null, null);
            }
        }

        return SaveBackgroundResult.createSuccess(newImage);
    }

    @Override
    public void initializeHistory() {
        // N/A
    }
}
