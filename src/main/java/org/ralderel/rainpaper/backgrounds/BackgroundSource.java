/*
 * Contract for a background provider, covering its lifecycle, its network needs, manual and
 * automatic refresh, history setup, custom intents and optional image saving.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface BackgroundSource {
    void initialize(Context context);

    void activate(Context context, Bundle args);
    void deactivate(Context context);

    boolean usesNetwork(Context context);
    boolean requiresWifi(Context context);

    boolean isRefreshSupported(Context context);
    boolean isAutoRefreshEnabled(Context context);
    long getNextRefreshTime(Context context);
    void refresh(Context context);

    void initializeHistory(Context context);
    void handleCustomIntent(Context context, Intent intent);

    boolean isSaveImageSupported(Context context);
    /**
     * An implementation that reports no save support may return null here, as SingleImageSource
     * does.
     */
    SaveBackgroundResult saveImage(Context context, BackgroundMetadata metadata, String filename);
}
