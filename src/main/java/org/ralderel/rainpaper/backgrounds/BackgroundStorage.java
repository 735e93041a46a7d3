/*
 * Keeps the current wallpaper as one JPEG (or, for video, one raw file) in the app's files
 * directory, with screen-sized JPEG copies in a "cache/" subfolder and the metadata and source id
 * in the default shared preferences. The store and download methods write the main file under
 * BACKGROUND_LOCK and then call onPostBackgroundStored, which clears the derived copies, saves the
 * metadata and may post a change event. getAdjustedBitmap and getScrollableBitmap read that file,
 * decode it at a reduced size, fit it to the requested size and write the result to the cache,
 * keyed by that size. BACKGROUND_LOCK guards the main files and CACHE_LOCK guards the cache
 * folder; wherever both are held at once, BACKGROUND_LOCK is taken first. setBackgroundSource
 * binds to background sources to deactivate the old one and activate the new one, and saves the
 * new id only once activation succeeds.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.api.BackgroundSourceConnection;
import org.ralderel.rainpaper.api.RainpaperServer;
import org.ralderel.rainpaper.events.BackgroundChangedEvent;
import org.ralderel.rainpaper.events.BackgroundSourceActivatedEvent;
import org.ralderel.rainpaper.utils.MathUtils;

/**
 * This class handles storage and retrieval of background images
 */
public class BackgroundStorage {
    private static final String TAG = "BackgroundStorage";

    /**
     * Preference key holding the id of the active background source, read with a default of 0.
     */
    private static final String BG_PREF_SOURCE = "source";
    /**
     * Preference key holding the current metadata as JSON; absent until a background has been
     * stored.
     */
    private static final String BG_PREF_METADATA = "background_metadata";
    /**
     * Used both as the video background's file name and as the prefix of every cached JPEG name.
     */
    private static final String BG_FILE_NAME = "background";
    private static final String BG_JPG_FILE_NAME = "background.jpg";

    /**
     * Key inside the metadata's user object whose value is the file URI of the stored cropped
     * image.
     */
    private static final String BG_USER_OBJECT_CROP_URI = "_crop_uri";

    /**
     * Lock an object while manipulating local files
     */
    private static final Object BACKGROUND_LOCK = new Object();

    /**
     * Lock while manipulating the cache
     */
    private static final Lock CACHE_LOCK = new ReentrantLock(true);
    /**
     * Source of the files directory, content resolver, resources and default preferences for every
     * operation.
     */
    private final Context mContext;

    public BackgroundStorage(Context context) {
        mContext = context;
    }

    /**
     * Save our background to a file so we don't have to create it every time
     */
    private void cache(Bitmap bitmap, File file) {
        // Held for the whole method so that clearCache cannot empty the folder between the
        // existence check and the write.
        CACHE_LOCK.lock();
        try {
            // An existing file wins: a bitmap of the same size is never rewritten, so callers must
            // clear the cache when the source image changes.
            if (file.exists()) {
                return;
            }

            FileOutputStream out = null;
            try {
                boolean fileCreated = true;
                // Creates the "cache/" folder on first use; if mkdirs fails, no file is created
                // and the method logs and returns.
                if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    fileCreated = file.getParentFile().mkdirs();
                }
                if (fileCreated) {
                    fileCreated = file.createNewFile();
                }
                if (!fileCreated) {
                    Log.e(TAG, "Creating cache file or directory failed!");
                    return;
                }
                out = new FileOutputStream(file);
                // Quality 100 keeps the cached copy as close to the decoded bitmap as JPEG allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                // Failures are only logged, so a missing cache file just means the bitmap is
                // rebuilt on the next call.
                Log.e(TAG, e.toString());
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        } finally {
            CACHE_LOCK.unlock();
        }
    }

    /**
     * Calculate the largest inSampleSize value that is a power of 2 and keeps
     * both height and width larger than the requested width and height.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int
            reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Example: a 4000x6000 (width x height) image with 1080x1920 requested gives halves of
        // 2000 and 3000; the loop moves to 2 because 3000>=1920 and 2000>=1080, then stops because
        // 1500<1920, so the image decodes at 2000x3000.
        final int width = options.outWidth;
        int sampleSize = 1;

        // Zero bounds mean the decode of the bounds failed, so no downsampling is applied.
        if (height == 0 || width == 0) {
            return 1;
        }

        // Images already within the requested size in both directions keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest sampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) >= reqHeight
                   && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Deletes all cached background images
     */
    private void clearCache() {
        // Taken before the folder is listed so that no cache write can run while files are being
        // deleted.
        CACHE_LOCK.lock();

        // Same folder that cache() writes to; each entry is deleted without checking what it is.
        File cache = new File(mContext.getFilesDir(), "cache/");
        if (cache.isDirectory()) {
            String[] children = cache.list();
            if (children != null) {
                for (String child : children) {
                    File bgFile = new File(cache, child);
                    if (!bgFile.delete()) {
                        Log.w(TAG, "error deleting cache file: " + child);
                    }
                }
            }
        }

        Log.v(TAG, "Cleared background cache");

        CACHE_LOCK.unlock();
    }

    /**
     * Returns null when no metadata is stored, when it has no crop URI, or when opening the URI
     * fails.
     */
    private Bitmap getCroppedBackgroundBitmap() {
        BackgroundMetadata metadata = getBackgroundMetadata();
        if (metadata != null && metadata.getUserObject().has(BG_USER_OBJECT_CROP_URI)) {
            // The URI is the file URI written by storeCroppedBackgroundFromUri, so it points into
            // the cache folder.
            String croppedBackgroundUri = metadata.getUserObject()
                                                  .get(BG_USER_OBJECT_CROP_URI).getAsString();

            try (InputStream in = mContext.getContentResolver().openInputStream(
                    Uri.parse(croppedBackgroundUri))) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e(TAG, "error loading cropped background", e);
            }
        }
        return null;
    }

    /**
     * Gets a file pointing to the background image.
     * @return A File object for the background. This file is not guaranteed to exist yet.
     */
    private File getImageBackgroundFile() {
        // Single fixed path: each stored image overwrites the previous one, and every reader
        // decodes from here.
        return new File(mContext.getFilesDir(), BG_JPG_FILE_NAME);
    }

    /**
     * Returns the largest size a downloaded background needs to have: twice the display width
     * by the display height.
     */
    private Point getOptimalMaximumSize() {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Example: a 1080x1920 display gives 2160x1920, leaving room for the image to be wider
        // than one screen.
        return new Point(2 * displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Gets a file pointing to the background video, if any
     * @return A File object for the background. This file is not guaranteed to exist yet.
     */
    private File getVideoBackgroundFile() {
        // Video data is written to this file without an extension, separate from the JPEG, so a
        // stored image and a stored video can both exist.
        return new File(mContext.getFilesDir(), BG_FILE_NAME);
    }

    /**
     * Runs after the main file has been written, while the caller still holds BACKGROUND_LOCK.
     */
    private void onPostBackgroundStored(BackgroundMetadata metadata, boolean isNewBackground) {
        // Cached copies were made from the old image, so they must be dropped before anyone reads
        // them again.
        clearCache();
        // apply() writes asynchronously, but the in-memory preferences change at once, so
        // getBackgroundMetadata sees the new value right away.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(BG_PREF_METADATA,
                metadata.toJson()).apply();
        // Callers pass false when they replace the stored file without it counting as a new
        // background; then no event is posted.
        if (isNewBackground) {
            EventBus.getDefault().post(new BackgroundChangedEvent());
        }
    }

    /**
     * Holds BACKGROUND_LOCK so a concurrent store cannot rewrite the JPEG during the copy; throws
     * FileNotFoundException if no image has been stored yet.
     */
    public void copyBackgroundTo(File dest) throws IOException {
        synchronized (BACKGROUND_LOCK) {
            // The false flag truncates dest, so an older, larger file leaves no trailing bytes.
            try (FileInputStream inputStream = new FileInputStream(getImageBackgroundFile()); FileOutputStream outputStream = new FileOutputStream(dest, false)) {
                FileChannel src = inputStream.getChannel();
                FileChannel dst = outputStream.getChannel();
                // Copies the whole file in one channel transfer, from offset 0 to its current
                // size.
                src.transferTo(0, src.size(), dst);
            }
        }
    }

    /**
     * Same as the file variant but streams into a caller-owned stream, which is left open.
     */
    public void copyBackgroundTo(OutputStream outputStream) throws IOException {
        synchronized (BACKGROUND_LOCK) {
            try (FileInputStream inputStream = new FileInputStream(getImageBackgroundFile())) {
                IOUtils.copy(inputStream, outputStream);
            }
        }
    }

    /**
     * @return a prepared MediaPlayer for the video background, or null if the background is not a
     * video
     */
    public MediaPlayer createBackgroundVideoMediaPlayer() {
        // Reads the video file without BACKGROUND_LOCK; if the file does not exist, the outer
        // catch logs it and returns null.
        try (FileInputStream fis = new FileInputStream(getVideoBackgroundFile())) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            // Under MediaPlayer's contract the caller may close the descriptor once setDataSource
            // returns, which is why the stream can be closed when the try block ends.
            mediaPlayer.setDataSource(fis.getFD());
            // Muted and looping, so the video plays silently and without end behind the screen.
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.setLooping(true);

            try {
                mediaPlayer.prepare();
            } catch (IOException e) {
                Log.e(TAG, "could not prepare media player", e);
                // The player is released here because the caller never receives it on this path.
                mediaPlayer.release();
                return null;
            }

            return mediaPlayer;
        } catch (Exception e) {
            Log.e(TAG, "could not create video player", e);
            return null;
        }
    }

    /**
     * Download and save the image at provided URL
     */
    public boolean downloadAndStoreImage(URL url, BackgroundMetadata metadata) {
        // Downloads the image twice: once to read only its size, then again to decode it at a
        // reduced sample size.
        Bitmap remote = null;
        InputStream in = null;
        try {
            // Read only the image bounds first
            BitmapFactory.Options opts = new BitmapFactory.Options();
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // The same User-Agent header is set on both requests so the server sees two matching
            // requests.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; " +
                                                        "x64) AppleWebKit/537.36 (KHTML, like " +
                                                        "Gecko) Chrome/98.0.4758.82 Safari/537" +
                                                        ".36");
            connection.connect();
            in = connection.getInputStream();
            // With inJustDecodeBounds set, only opts.outWidth and opts.outHeight are filled in; no
            // pixels are allocated.
            opts.inPreferQualityOverSpeed = true;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opts);
            // The first stream is now partly read, so it cannot be used for the real decode.
            in.close();

            // The above stream is closed, so now we need to reconnect in order to download
            // for real
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                                                  "AppleWebKit/537.36 (KHTML, like Gecko) " +
                                                  "Chrome/98.0.4758.82 Safari/537.36");
            conn.setDoInput(true);
            conn.connect();
            in = conn.getInputStream();

            // The sampling target comes from the display size, not from the size of any particular
            // wallpaper.
            Point dimens = getOptimalMaximumSize();
            // Reuses the same options, so the bounds from the first pass feed the sample size
            // calculation.
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = MathUtils.findSuitableSampleSize(opts.outWidth, opts.outHeight,
                                                                 dimens.x, dimens.y);
            // Now a true bitmap!
            remote = BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            // Network or decode I/O errors leave remote null, which becomes a false return below.
            Log.w(TAG, "could not download background image", e);
        } finally {
            try {
                if (in != null) {
                    // Closes the second connection's stream; the first one was already closed
                    // above.
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }

        if (remote == null) {
            return false;
        }

        // storeBackground has finished writing the JPEG when it returns, so the bitmap can be
        // recycled right after.
        storeBackground(remote, metadata, true);
        remote.recycle();

        return true;
    }

    public boolean downloadAndStoreVideo(URL url, BackgroundMetadata metadata) {
        // The download goes to a temporary file first so the current video file is not touched
        // until the download is complete.
        File tempFile = new File(mContext.getFilesDir(), "temp-video");

        try {
            org.ralderel.rainpaper.utils.IOUtils.downloadFile(url, tempFile);
        } catch (IOException e) {
            Log.e(TAG, "could not download video background", e);
            return false;
        }

        // Copies the temp file into the video file and stores the metadata; the result is returned
        // even if cleanup fails.
        boolean downloaded = storeVideoBackgroundFromUri(Uri.fromFile(tempFile), metadata);

        // The temp file is deleted whether or not the copy succeeded.
        if (!tempFile.delete()) {
            Log.w(TAG, "could not delete temporary video file");
        }

        return downloaded;
    }

    /**
     * Retrieves a stored background image, resized to screen's dimensions
     * @param width Display width
     * @param height Display height
     * @param useCache Can we return the cached version?
     * @return Bitmap object with the stored background
     */
    public Bitmap getAdjustedBitmap(int width, int height, boolean useCache) {
        // A cropped image takes priority over resizing the original when its aspect ratio is close
        // to the screen's.
        Bitmap croppedBackground = getCroppedBackgroundBitmap();

        // Only use the cropped image if it's a reasonably exact fit, else ignore it.
        if (croppedBackground != null) {
            double screenRatio = (double) width / (double) height;
            double croppedBgRatio = (double) croppedBackground.getWidth() / croppedBackground.getHeight();
            // Example: a 1080x1920 screen has a ratio of 0.5625; a 1080x1900 crop has about 0.568,
            // which is within 0.1, so the crop is returned as is.
            if (Math.abs(screenRatio - croppedBgRatio) < 0.1) {
                return croppedBackground;
            }
        }

        // Check if a cached version exists with these measurements, if so return that
        String filepath = "cache/" + BG_FILE_NAME + "_" + width + "x" + height + ".jpg";
        // Example name: "cache/background_1080x1920.jpg", one file for each requested size.
        File cache = new File(mContext.getFilesDir(), filepath);

        // When the cached file exists but cannot be read, null is returned rather than rebuilding
        // from the original.
        if (useCache && cache.exists()) {
            CACHE_LOCK.lock();
            try {
                return MediaStore.Images.Media.getBitmap(mContext.getContentResolver(),
                                                                Uri.fromFile(cache));
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            } finally {
                CACHE_LOCK.unlock();
            }

            return null;
        }

        // Holds the background lock so the JPEG is not replaced between the bounds pass and the
        // full decode.
        synchronized (BACKGROUND_LOCK) {
            Bitmap adjusted = null;

            // Resize if needed
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getImageBackgroundFile().getAbsolutePath(), opts);

            // Dalvik / ART doesn't delete BitMaps before GC, so set purgeable to true so it will
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            // The sample size keeps the decoded image at least the requested size in both
            // directions, so the later fit only ever shrinks or crops.
            opts.inSampleSize = calculateInSampleSize(opts, width, height);
            opts.inJustDecodeBounds = false;
            // Returns null if no background JPEG has been stored yet, and null is then returned to
            // the caller.
            adjusted = BitmapFactory.decodeFile(getImageBackgroundFile().getAbsolutePath(), opts);

            // Adjust wallpaper and store to disk
            if (adjusted != null && (adjusted.getWidth() != width || adjusted.getHeight() != height)) {
                adjusted = BackgroundAdjuster.adjustBitmap(adjusted, width, height, true, false);
                if (adjusted != null) {
                    cache(adjusted, cache);
                }
            }

            return adjusted;
        }
    }

    /**
     * Retrieves JSON object with metadata / credit information
     */
    public BackgroundMetadata getBackgroundMetadata() {
        // Returns null when no metadata has ever been stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String data = prefs.getString(BG_PREF_METADATA, null);
        if (data == null) {
            return null;
        }

        return BackgroundMetadata.fromJson(data);
    }

    /**
     * Returns the id of the current active background source as stored in preferences
     * @return the id of the current background source
     */
    public int getBackgroundSourceId() {
        // Returns 0 when no source has ever been activated.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(BG_PREF_SOURCE, 0);
    }

    /**
     * Retrieves a stored background image for use with home screen scrolling
     * @param width Display width
     * @param height Display height
     * @param visibleRect Portion of the background to retrieve
     * @param useCache Can we return the cached version?
     * @return Bitmap object with the stored background
     */
    public Bitmap getScrollableBitmap(int width, int height, Rect visibleRect, boolean useCache) {
        // Uses a "-scrollable-" name so these copies never clash with the getAdjustedBitmap copies
        // of the same size.
        File cache = new File(mContext.getFilesDir(), "cache/" + BG_FILE_NAME + "-scrollable-" +
                                                      width + "x" + height + ".jpg");

        if (useCache) {
            // Check if a cached version exists with these measurements, if so return that
            CACHE_LOCK.lock();
            try {
                // A cache miss or a read error falls through and rebuilds the bitmap from the
                // stored JPEG.
                if (cache.exists() && cache.isFile()) {
                    return MediaStore.Images.Media.getBitmap(mContext.getContentResolver(),
                                                                    Uri.fromFile(cache));
                }
            } catch (IOException e) {
                Log.e(TAG, "error loading scrollable background", e);
            } finally {
                CACHE_LOCK.unlock();
            }
        }

        synchronized (BACKGROUND_LOCK) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            // Reads only the image's bounds, which the crop clamping and sampling below depend on.
            BitmapFactory.decodeFile(getImageBackgroundFile().getAbsolutePath(), opts);
            BitmapRegionDecoder regionDecoder;
            try {
                // Region decoding reads only the rows and columns inside cropRegion, so the full
                // image never has to fit in memory.
                regionDecoder = BitmapRegionDecoder.newInstance(getImageBackgroundFile().toString(), false);
            } catch (IOException e) {
                Log.e(TAG, "unexpected error loading parallax image", e);
                return null;
            }

            // Ensure the requested region fits within the image
            Rect cropRegion = new Rect(visibleRect);
            // An empty visible rect means the whole image is used.
            if (cropRegion.isEmpty()) {
                cropRegion.top = 0;
                cropRegion.left = 0;
                cropRegion.right = opts.outWidth;
                cropRegion.bottom = opts.outHeight;
            } else {
                // Shifts the rect back inside the image rather than shrinking it. Example: on a
                // 3000-wide image, left 2500 and right 3500 move by -500 to become 2000..3000.
                if (cropRegion.right > opts.outWidth) {
                    cropRegion.offset(opts.outWidth - cropRegion.right, 0);
                }
                if (cropRegion.bottom > opts.outHeight) {
                    cropRegion.offset(0, opts.outHeight - cropRegion.bottom);
                }

                // If the rect is wider or taller than the image, shifting makes left or top
                // negative; clamping to 0 then shrinks it to the image size.
                if (cropRegion.left < 0) {
                    cropRegion.left = 0;
                }

                if (cropRegion.top < 0) {
                    cropRegion.top = 0;
                }
            }

            BitmapFactory.Options regionOpts = null;
            boolean decodeSuccess = true;
            // The sampled and scaled path runs unless the crop already covers the whole image and
            // its height equals the requested height.
            if (opts.outHeight > cropRegion.height() || opts.outWidth > cropRegion.width() ||
                height != cropRegion.height()) {
                int sampleSize = 1;
                // Integer division. Example: a crop 1000 high for a height of 250 gives 4; the
                // loop then stops at 2 because 4 is not below 4, so the sample size stays under
                // the scale needed.
                int desiredScale = cropRegion.height() / height;
                while (sampleSize * 2 < desiredScale) {
                    sampleSize = sampleSize * 2;
                }

                // No options are passed when the sample size is 1, so the region decodes at full
                // resolution.
                if (sampleSize > 1) {
                    regionOpts = new BitmapFactory.Options();
                    regionOpts.inSampleSize = sampleSize;
                }

                Bitmap cropped = regionDecoder.decodeRegion(cropRegion, regionOpts);
                // The decoder is released at once; the failure path relies on decodeSuccess to
                // skip the whole-image decode, which would otherwise use this recycled decoder.
                regionDecoder.recycle();

                if (cropped == null) {
                    Log.e(TAG, "Error decoding cropped wallpaper for scrolling");
                    decodeSuccess = false;
                } else {
                    System.gc();

                    // Moves the rect to the origin and divides its far edges by the sample size to
                    // get the decoded size. Example: 2000x1000 at a sample size of 2 becomes
                    // 1000x500.
                    cropRegion.offsetTo(0, 0);
                    cropRegion.right = cropRegion.right / sampleSize;
                    cropRegion.bottom = cropRegion.bottom / sampleSize;

                    // Scales to the exact requested height and keeps the aspect ratio. Example:
                    // with 1000x500 decoded and height 1920, the ratio is 3.84, giving 3840x1920.
                    float ratio = (float) height / (float) cropRegion.height();
                    int newWidth = (int) (cropRegion.width() * ratio);
                    int newHeight = height;

                    Bitmap scaled = Bitmap.createScaledBitmap(cropped, newWidth, newHeight, true);

                    if (scaled != null) {
                        cache(scaled, cache);
                    }

                    return scaled;
                }
            } else {
                // Here the crop is the full image at the requested height, so the image is decoded
                // whole with the bounds options.
                regionOpts = opts;
            }

            if (decodeSuccess) {
                Bitmap whole = regionDecoder.decodeRegion(new Rect(0, 0, opts.outWidth, opts.outHeight),
                                                         regionOpts);
                regionDecoder.recycle();
                return whole;
            }
        }

        return null;
    }

    /**
     * Stores which background source the user wishes to now use
     * @param backgroundSourceId Unique identifier for the background source used to get the
     *                           background
     */
    public void setBackgroundSource(final int backgroundSourceId, Bundle params) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Deactivation runs only when a source id was saved before; on first use there is nothing
        // to deactivate.
        if (prefs.contains(BG_PREF_SOURCE)) {
            final int previousSourceId = prefs.getInt(BG_PREF_SOURCE, 0);
            final BackgroundSourceConnection previousSourceConnection =
                    BackgroundSourceManager.createConnection(mContext, previousSourceId);

            if (previousSourceConnection != null) {
                // Runs in the callback once the old source is bound, and the connection is always
                // closed afterwards.
                previousSourceConnection.connect(iBackgroundSource -> {
                    try {
                        iBackgroundSource.deactivate();
                    } catch (RemoteException e) {
                        Log.e(TAG, "error deactivating previous source", e);
                    } finally {
                        previousSourceConnection.disconnect();
                    }
                });
            }
        }

        // The new source is bound separately; if no connection can be made, the stored source id
        // is left unchanged.
        BackgroundSourceConnection sourceConnection =
                BackgroundSourceManager.createConnection(mContext, backgroundSourceId);
        if (sourceConnection == null) {
            Log.e(TAG, "could not create connection to requested background source with id " + backgroundSourceId);
            return;
        }

        //activate the background when the source returns
        if (!(sourceConnection.connect(iBackgroundSource -> {
            try {
                iBackgroundSource.activate(RainpaperServer.get(), params);
                // The id is saved only after activate returns without error, so a failed
                // activation leaves the previous id in preferences.
                prefs.edit().putInt(BG_PREF_SOURCE, backgroundSourceId).apply();
                EventBus.getDefault().post(new BackgroundSourceActivatedEvent(backgroundSourceId));
                RainpaperServer.get().onNetworkOptionsChanged(backgroundSourceId);
            } catch (RemoteException e) {
                Log.e(TAG, "An unexpected error has occurred during background source" +
                                        "activation, the source will not be activated.", e);
            } finally {
                // Disconnects whether or not activation threw, so each connection is closed after
                // its single call.
                sourceConnection.disconnect();
            }
        }))) {
            Log.e(TAG, "could not connect to requested background source with id " +
                                    backgroundSourceId + ", background will not be activated.");
        }
    }

    /**
     * Adds new background image, replaces old background if present
     */
    public boolean storeBackground(Bitmap bitmap, BackgroundMetadata metadata, boolean isNewBackground) {
        // An empty or missing bitmap is rejected before the existing background file is touched.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return false;
        }

        FileOutputStream out = null;
        synchronized (BACKGROUND_LOCK) {
            File bgfile = getImageBackgroundFile();
            try {
                // Opening the stream truncates the current JPEG, so a failed compress leaves a
                // partly written file.
                out = new FileOutputStream(bgfile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // On failure the metadata and cache are left as they were and no event is posted.
                return false;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }

            // Called while BACKGROUND_LOCK is still held, so readers never see the new file with
            // stale cache or metadata.
            onPostBackgroundStored(metadata, isNewBackground);
        }

        return true;
    }

    /**
     * Decodes the whole content URI into memory, then hands the bitmap to storeBackground.
     */
    public boolean storeBackgroundFromUri(Uri uri, BackgroundMetadata metadata, boolean isNewBackground) {
        InputStream inputStream = null;
        Bitmap bmp = null;

        try {
            inputStream = mContext.getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(inputStream);
            return storeBackground(bmp, metadata, isNewBackground);
        } catch (FileNotFoundException | SecurityException e) {
            Log.e(TAG, "error storing background from uri", e);
            return false;
        } finally {
            if (bmp != null) {
                // Safe to recycle because storeBackground has already compressed the bitmap to
                // disk.
                bmp.recycle();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "error closing background input stream", e);
                }
            }
        }
    }

    /**
     * The cropped image is decoded first, with croppedBitmapOptions collecting its dimensions, so
     * its cache name can be built from its actual size.
     */
    void storeCroppedBackgroundFromUri(Uri originalUri, Uri croppedUri, BackgroundMetadata metadata, boolean isNewBackground) {
        // Get a reference to the cropped image so we can use it when displaying the original
        // background.
        BitmapFactory.Options croppedBitmapOptions = new BitmapFactory.Options();
        Bitmap cropped = null;

        try (InputStream inputStream = mContext.getContentResolver().openInputStream(croppedUri)) {
            cropped = BitmapFactory.decodeStream(inputStream, null, croppedBitmapOptions);
        } catch (IOException e) {
            Log.e(TAG, "error getting cropped image dimensions", e);
        }

        // This clears the cache, so the cropped copy must be written after it or it would be
        // deleted straight away.
        storeBackgroundFromUri(originalUri, metadata, isNewBackground);

        if (cropped != null) {
            // Cache the cropped version and remember where it is stored.
            String filepath = "cache/" + BG_FILE_NAME + "_" +
                              croppedBitmapOptions.outWidth + "x" +
                              croppedBitmapOptions.outHeight + ".jpg";
            File cache = new File(mContext.getFilesDir(), filepath);
            // Named like a getAdjustedBitmap cache entry for the crop's own size, so a request at
            // exactly that size can reuse it.
            cache(cropped, cache);
            cropped.recycle();

            // Saves the crop location in the metadata and writes it again, replacing the copy
            // saved during the store.
            metadata.getUserObject().addProperty(BG_USER_OBJECT_CROP_URI,
                    Uri.fromFile(cache).toString());
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(BG_PREF_METADATA, metadata.toJson()).apply();
        }
    }

    /**
     * Always counts as a new background, so the change event is posted on success.
     */
    boolean storeVideoBackgroundFromUri(Uri uri, BackgroundMetadata metadata) {
        synchronized (BACKGROUND_LOCK) {
            try (InputStream inputStream = mContext.getContentResolver().openInputStream(uri)) {
                // openInputStream can return null for some providers; this is treated as a failure
                // before anything is written.
                if (inputStream == null) {
                    return false;
                }

                org.ralderel.rainpaper.utils.IOUtils.readStreamToFile(inputStream, getVideoBackgroundFile());
            } catch (IOException e) {
                Log.e(TAG, "could not copy video background", e);
                return false;
            }
            // Reached only after the whole stream has been copied, so the metadata never describes
            // a partly written video.
            onPostBackgroundStored(metadata, true);

            return true;
        }
    }
}
