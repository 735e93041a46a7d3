package org.ralderel.rainpaper.weather;

import android.content.Context;
import android.location.Location;

/**
 * Contract for a provider that produces WeatherData and reports its network and location needs.
 */
public interface WeatherSource {
    /**
     * allowForecast lets the source fall back to forecast data when current data is unavailable;
     * failures surface as WeatherSyncException.
     */
    WeatherData obtainWeatherData(Context context, Location location, boolean allowForecast)
            throws WeatherSyncException;

    boolean needsNetworkCallback();

    boolean usesLocationServices();

    boolean isLocationSupported(Context context, Location location);

    boolean isLimitReached();
}
