/*
 * Background source that shows one image chosen by Uri. activate reads the "uri" string from the
 * arguments and passes it to BackgroundStorage with fresh metadata tagged with source id 1. Every
 * other hook is a no-op or reports no network use, no refresh and no saving.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SingleImageSource implements BackgroundSource {
    /**
     * Creates the shared instance lazily on the first call, without locking; the registry's static
     * initializer makes that first call.
     */
    public static SingleImageSource get() {
        if (sInstance == null)
            sInstance = new SingleImageSource();

        return sInstance;
    }

    @Override
    public void initialize(Context context) {
        // Do nothing.
    }

    @Override
    public void activate(Context context, Bundle args) {
        Uri uri = Uri.parse(args.getString("uri"));
        // Id 1 must match this class's key in BackgroundSourceRegistry, so that getSource on the
        // stored metadata resolves back here.
        BackgroundMetadata metadata = new BackgroundMetadata(1);
        BackgroundStorage storage = new BackgroundStorage(context);
        storage.storeBackgroundFromUri(uri, metadata, true);
    }

    @Override
    public void deactivate(Context context) {
        // Do nothing.
    }

    @Override
    public boolean isAutoRefreshEnabled(Context context) {
        return false;
    }

    @Override
    public boolean usesNetwork(Context context) {
        return false;
    }

    @Override
    public boolean requiresWifi(Context context) {
        return false;
    }

    @Override
    public long getNextRefreshTime(Context context) {
        // Zero, because refresh is unsupported and there is no next time to schedule.
        return 0;
    }

    @Override
    public boolean isRefreshSupported(Context context) {
        return false;
    }

    @Override
    public void refresh(Context context) {
        // Do nothing.
    }

    @Override
    public void initializeHistory(Context context) {
        // Do nothing.
    }

    @Override
    public void handleCustomIntent(Context context, Intent intent) {
        // Do nothing.
    }

    @Override
    public boolean isSaveImageSupported(Context context) {
        return false;
    }

    @Override
    public SaveBackgroundResult saveImage(Context context, BackgroundMetadata metadata, String filename) {
        // Returns null rather than a failure result, consistent with isSaveImageSupported
        // returning false.
        return null;
    }

    private static SingleImageSource sInstance;
}
