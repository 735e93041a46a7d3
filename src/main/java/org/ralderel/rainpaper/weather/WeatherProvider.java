package org.ralderel.rainpaper.weather;

import android.content.Context;

public abstract class WeatherProvider {
  protected final Context mContext;

  public WeatherProvider(Context context) {
    mContext = context;
  }

  /**
   * A fast, minimal check of whether the coordinates provided are supported by the backend.
   * @param latitude Latitude (eg: 42.35)
   * @param longitude Longitude (eg: -71.05)
   * @return true if the coordinates are usable.
   */
  public abstract boolean isLocationSupported(double latitude, double longitude);

  /**
   * Returns current conditions and, when includeForecast is set, may use forecast points; failures
   * are reported as SynchronizationException.
   */
  public abstract WeatherData obtainWeatherData(double latitude, double longitude, boolean includeForecast) throws
      SynchronizationException;

  /**
   * Check if the last request passed the API call limit
   * @return true if we've hit the limit
   */
  public abstract boolean isLimitReached();
}
