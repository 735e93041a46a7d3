/*
 * Serves the app's side of the IRainpaperServer binder interface from one process-wide instance
 * that initialize creates and get returns. A source's network option change queues a network
 * update through RefreshService only when that source is the active one. Pushed backgrounds are
 * stored through BackgroundStorage from the intent's data URI.
 */
package org.ralderel.rainpaper.api;

import android.content.Intent;

import org.ralderel.rainpaper.RainpaperApplication;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.backgrounds.RefreshService;

/** Rainpaper implementation of the IRainpaperServer interface. */
public class RainpaperServer extends IRainpaperServer.Stub {
    private static RainpaperServer sInstance;

    private final RainpaperApplication mContext;

    private RainpaperServer(RainpaperApplication context) {
        mContext = context;
    }

    public static RainpaperServer get() {
        return sInstance;
    }

    /**
     * Only the first call creates the instance, and later calls keep the first context; get
     * returns null until this has run.
     */
    public static void initialize(RainpaperApplication context) {
        if (sInstance == null) {
            sInstance = new RainpaperServer(context);
        }
    }
    @Override
    public void onNetworkOptionsChanged(int sourceId) {
        BackgroundStorage storage = new BackgroundStorage(mContext);

        // Make sure we have that source active
        if (sourceId != storage.getBackgroundSourceId()) {
            return;
        }

        // Update the background
        Intent refresh = new Intent(mContext, RefreshService.class);
        refresh.setAction(RefreshService.ACTION_UPDATE_NETWORK_REQUEST);

        try {
            mContext.startService(refresh);
        } catch (IllegalStateException ex) {
            // ignore
        }
    }

    @Override
    public void storeBackground(Intent pushIntent, BackgroundMetadata metaData, boolean clearHistory) {
        new BackgroundStorage(mContext).storeBackgroundFromUri(pushIntent.getData(), metaData, clearHistory);
    }
}
