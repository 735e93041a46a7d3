/*
 * Keeps a user-chosen list of image URIs, an optional crop URI and a small rotation history in the
 * private "GallerySource" preferences, and on each refresh hands one image to BackgroundStorage.
 * updateOptions, which activate also reaches when extras are given, resets the history, writes the
 * list and crop URI, refreshes at once and, on a full update, asks RefreshService to reschedule.
 * refresh picks a random image other than the last one when there are several, or uses the single
 * image (cropped when a crop URI is stored), then saves the history as JSON. All state is re-read
 * from preferences on each call, so the singleton itself holds only the context and random
 * generator.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ralderel.rainpaper.RainpaperApplication;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.api.IBackgroundSource;
import org.ralderel.rainpaper.api.IRainpaperServer;
import org.ralderel.rainpaper.api.SaveBackgroundResult;
import org.ralderel.rainpaper.utils.TimeUtils;

/**
 * Special built-in background source for wallpapers explicitly added by the user.
 */
public class GallerySource extends IBackgroundSource.Stub {
    /**
     * Doubles as the preferences file name for history, images and refresh_interval; getCropUri
     * spells out the same name, so every key shares one file.
     */
    private final static String TAG = "GallerySource";
    private final RainpaperApplication mContext;

    private final Random mRandom = new Random();

    /**
     * Set once by initialize; get returns null until that has run.
     */
    private static GallerySource sInstance = null;

    /**
     * Saved as JSON under "history"; mLastImageIndex lets refresh avoid showing the same image
     * twice in a row, and both fields start at zero after a reset.
     */
    private static class History {
        long mLastRefreshTime = 0;
        int mLastImageIndex = 0;
    }

    private GallerySource(RainpaperApplication context) {
        super();
        mContext = context;
    }

    public static GallerySource get() {
        return sInstance;
    }

    /**
     * Decides both auto and manual refresh support: with zero or one image there is nothing to
     * rotate.
     */
    private boolean hasMultipleImages() {
        return getImageList().size() > 1;
    }

    private Uri getCropUri() {
        SharedPreferences preferences = mContext.getSharedPreferences("GallerySource",
                Context.MODE_PRIVATE);
        String cropUriStr = preferences.getString("cropUri", null);
        return cropUriStr != null ? Uri.parse(cropUriStr) : null;
    }

    /**
     * A missing or malformed entry falls back to a fresh History with zero fields instead of
     * failing the caller.
     */
    private History getHistory() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                TAG, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        History history = null;
        try {
            history = gson.fromJson(preferences.getString("history", ""), History.class);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "error getting history", e);
        }
        if (history == null)
            history = new History();
        return history;
    }

    /**
     * Parsed on every call, so a list just written by updateOptions is seen immediately;
     * unreadable data yields an empty list.
     */
    private List<String> getImageList() {
        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        Gson gson = new Gson();

        List<String> images = null;
        try {
            images = gson.fromJson(preferences.getString("images", ""), new TypeToken<List<String>>() {}.getType());
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "error getting image list", e);
        }
        if (images == null)
            images = new ArrayList<>();

        return images;
    }

    /**
     * Idempotent: later calls keep the first instance and its context.
     */
    static GallerySource initialize(RainpaperApplication context) {
        if (sInstance == null)
            sInstance = new GallerySource(context);

        return sInstance;
    }

    /**
     * Extras are applied as a full update, so the source refreshes and the alarm is rescheduled;
     * with null extras the stored list stays as is.
     */
    @Override
    public void activate(IRainpaperServer rainpaperServer, Bundle extras) {
        if (extras != null)
            updateOptions(rainpaperServer, extras, true);
    }

    @Override
    public void deactivate() {

    }

    /**
     * Defaults to two hours; a stored 0 makes both refresh and RefreshService.schedule return
     * early.
     */
    @Override
    public long getRefreshInterval() {
        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return preferences.getLong("refresh_interval", TimeUtils.hoursToMilliseconds(2));
    }

    @Override
    public void handleCustomIntent(Intent intent) {

    }

    @Override
    public void initializeHistory() {
        getHistory();
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        return hasMultipleImages();
    }

    @Override
    public boolean isManualRefreshSupported() {
        return hasMultipleImages();
    }

    @Override
    public boolean isSaveImageSupported() {
        return false;
    }

    @Override
    public boolean refresh(IRainpaperServer rainpaperServer) {
        // With auto refresh off, no image is stored, yet true is returned, so the caller still
        // records a successful refresh time.
        if (getRefreshInterval() == 0)
            return true;

        History history = getHistory();
        List<String> images = getImageList();
        BackgroundStorage storage = new BackgroundStorage(mContext);

        BackgroundMetadata metadata = new BackgroundMetadata(2,
                false);

        if (images.size() > 1) {
            int newImageIndex;
            int repeats = 0;
            // Redraws while the pick equals the last index, capped at 128 tries. Example: 3
            // images, last index 1, draws 1, 1, 2 stop at 2 after three tries. After a history
            // reset the last index is 0, so image 0 is avoided first.
            do {
                newImageIndex = mRandom.nextInt(images.size());
                ++repeats;
            } while (newImageIndex == history.mLastImageIndex && repeats < 128);
            history.mLastImageIndex = newImageIndex;

            storage.storeBackgroundFromUri(Uri.parse(images.get(newImageIndex)), metadata,
                    true);
        } else {
            // A crop URI is only kept when the list had exactly one entry (see updateOptions).
            Uri cropUri = getCropUri();
            if (cropUri != null) {
                storage.storeCroppedBackgroundFromUri(Uri.parse(images.get(0)), cropUri,
                        metadata, true);
            } else {
                // A single image picked without the crop step
                storage.storeBackgroundFromUri(Uri.parse(images.get(0)), metadata, true);
            }
        }

        // Stored with apply, which updates the in-memory preferences at once and writes to disk
        // asynchronously.
        history.mLastRefreshTime = System.currentTimeMillis();

        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("history", new Gson().toJson(history, History.class));
        editor.apply();

        return true;
    }

    @Override
    public void register(int version) {

    }

    @Override
    public boolean requiresWifi() {
        return false;
    }

    @Override
    public SaveBackgroundResult saveImage(BackgroundMetadata data, String uniqueName) {
        return null;
    }

    /**
     * Only persists the value; the alarm keeps its current time until something calls schedule
     * again.
     */
    public void setRefreshInterval(long refreshInterval) {
        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("refresh_interval", refreshInterval);
        editor.apply();
    }

    /**
     * Writes are applied before refresh runs, and apply updates the in-memory preferences
     * immediately, so refresh reads the new list and the reset history.
     */
    @Override
    public void updateOptions(IRainpaperServer rainpaperServer, Bundle extras, boolean fullUpdate) {
        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Reset the history
        editor.putString("history", new Gson().toJson(new History()));

        // Store new image list
        ArrayList<String> images = extras.getStringArrayList("images");
        // A null list is stored as JSON null, which getImageList later turns into an empty list.
        editor.putString("images", new Gson().toJson(images));

        // Store cropUri
        if (images != null && images.size() == 1) {
            editor.putString("cropUri", extras.getString("cropUri"));
        } else {
            // Putting null removes the key, so getCropUri returns null for multi-image lists.
            editor.putString("cropUri", null);
        }

        editor.apply();

        refresh(rainpaperServer);

        // An explicit ACTION_RESCHEDULE makes RefreshService force a new alarm based on the
        // current interval.
        if (fullUpdate) {
            Intent serviceIntent = new Intent(RefreshService.ACTION_RESCHEDULE)
                    .setComponent(new ComponentName(mContext, RefreshService.class));
            mContext.startService(serviceIntent);
        }
    }

    @Override
    public boolean usesNetwork() {
        return false;
    }
}
