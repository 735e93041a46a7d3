/*
 * A singleton background source that takes a video URI through activate and stores it as a video
 * background. The other IBackgroundSource operations shown do nothing or report the feature as
 * unsupported. initialize creates the one instance on its first call and returns that same
 * instance afterward. activate builds metadata carrying the URI in its user object and hands both
 * to BackgroundStorage.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.ralderel.rainpaper.RainpaperApplication;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.api.IBackgroundSource;
import org.ralderel.rainpaper.api.IRainpaperServer;
import org.ralderel.rainpaper.api.SaveBackgroundResult;

/**
 * A background source for handling videos.
 */
class VideoSource extends IBackgroundSource.Stub {

    private static VideoSource sInstance;

    private final RainpaperApplication mContext;

    /**
     * Private constructor for initializing the controller.
     */
    private VideoSource(RainpaperApplication application) {
        mContext = application;
    }

    /**
     * Initializes the video source.
     * @param application The application context.
     * @return The video source singleton.
     */
    static VideoSource initialize(RainpaperApplication application) {
        // Not synchronized. A later call with a different application still returns the instance
        // bound to the first one.
        if (sInstance == null) {
            sInstance = new VideoSource(application);
        }
        return sInstance;
    }

    @Override
    public void initializeHistory() {

    }

    @Override
    public void register(int id) {

    }

    @Override
    public void activate(IRainpaperServer server, Bundle options) {
        // Options without a non-empty videoUri string are ignored and nothing is stored.
        String videoUri = options.getString("videoUri");
        if (TextUtils.isEmpty(videoUri)) {
            return;
        }

        BackgroundMetadata metadata = new BackgroundMetadata(5, true);
        // The URI string is kept in the metadata's user object under the key uri, alongside the
        // parsed Uri handed to storage.
        metadata.getUserObject().addProperty("uri", videoUri);

        BackgroundStorage storage = new BackgroundStorage(mContext);
        storage.storeVideoBackgroundFromUri(Uri.parse(videoUri), metadata);
    }

    @Override
    public void updateOptions(IRainpaperServer server, Bundle options, boolean refresh) {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean isSaveImageSupported() {
        // Reporting false here matches saveImage below, which never produces a result.
        return false;
    }

    @Override
    public SaveBackgroundResult saveImage(BackgroundMetadata metadata, String outputDirectory) {
        // SaveBackgroundTask treats this null as the save being unsupported.
        return null;
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        return false;
    }

    @Override
    public long getRefreshInterval() {
        return 0;
    }

    @Override
    public boolean refresh(IRainpaperServer server) {
        return false;
    }

    @Override
    public boolean isManualRefreshSupported() {
        return false;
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
    public void handleCustomIntent(Intent intent) {

    }

}
