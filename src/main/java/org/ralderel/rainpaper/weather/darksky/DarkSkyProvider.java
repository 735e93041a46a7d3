/*
 * Fetches weather for a coordinate from the Dark Sky HTTP API and turns the response into
 * WeatherData through DarkSkyJSONReader. obtainWeatherData checks for an API key and builds the
 * URL, and tryObtainWeatherData sends a GET request, records the call count from a response header
 * and unpacks gzip or deflate bodies before parsing. That count is kept in lastAPICalls, which
 * isLimitReached reads later. Each failure becomes a SynchronizationException with a numeric code.
 */
package org.ralderel.rainpaper.weather.darksky;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.ralderel.rainpaper.weather.SynchronizationException;
import org.ralderel.rainpaper.weather.WeatherData;
import org.ralderel.rainpaper.weather.WeatherProvider;

/**
 * Dark Sky API provider
 */
public class DarkSkyProvider extends WeatherProvider {
  private static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
  private static final TimeZone GMT_TIME_ZONE     = TimeZone.getTimeZone("GMT");

  protected boolean getSurroundingForecast = true;
  /**
   * Stays -1 until a response carries a parsable call-count header, and keeps the last parsed
   * value across requests.
   */
  protected int lastAPICalls = -1;
  protected Date lastAPICall = null;

  public DarkSkyProvider(Context context) {
    super(context);
  }

  public String getApiKey() {
    // Returns null when the preference is unset, which obtainWeatherData reports as code 2.
    return PreferenceManager.getDefaultSharedPreferences(mContext).getString("darksky_key", null);
  }

  /**
   * Coordinates use Java's default double formatting, e.g. 42.35 and -71.05 give "42.35,-71.05" in
   * the path.
   */
  private String buildForecastURL(double latitude, double longitude, boolean zeroCloud) {
    // Without the forecast only the current conditions are requested
    return "https://api.darksky.net/forecast/" + this.getApiKey() + "/" + latitude + "," + longitude +
        "?lang=en" + (zeroCloud ? "&exclude=minutely,hourly,daily" : "&exclude=minutely");
  }

  @Override
  public boolean isLimitReached() {
    // Strictly greater than 1000: a count of 1000 is not yet the limit, 1001 is, and the initial
    // -1 never is.
    return lastAPICalls > 1000;
  }

  @Override
  public boolean isLocationSupported(double latitude, double longitude) {
    // Every coordinate is accepted.
    return true;
  }

    @Override
  public WeatherData obtainWeatherData(double latitude, double longitude, boolean includeForecast) throws
      SynchronizationException {
    if(getApiKey() == null)
      throw new SynchronizationException(2);

    // The forecast blocks are excluded from the request when the caller does not want them.
    WeatherData weather = tryObtainWeatherData(buildForecastURL(latitude, longitude, !includeForecast),
        includeForecast);
    if(weather == null) {
      System.out.println("Weather data could not be fetched (invalid GPS coordinates?)");
      throw new SynchronizationException(0);
    }

    return weather;
  }

  private WeatherData tryObtainWeatherData(String url, boolean includeForecast)
      throws SynchronizationException {
    URL targetUrl;
    try {
      targetUrl = new URL(url);
    } catch(MalformedURLException e) {
      Log.e("DarkSkyProvider", "Malformed URL when trying to obtain Dark Sky weather data " +
          "(shouldn't happen): '" + url + "'", e);
      // Code 5 separates an unparsable URL from network failures, which use code 0.
      throw new SynchronizationException(5);
    }

    HttpURLConnection connection = null;

    try {
      connection = (HttpURLConnection)targetUrl.openConnection();
      connection.setRequestMethod("GET");
      connection.setUseCaches(false);
      connection.setDoInput(true);
      connection.setDoOutput(false);
      // Asks for a compressed body; the Content-Encoding check below picks the matching decoder.
      connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

      // Connect to the endpoint and get ready for response
      connection.connect();

      // The "X-Forecast-API-Calls" header carries the number of API calls made
      String lastAPICallsHeader = connection.getHeaderField("X-Forecast-API-Calls");
      // Read before the status check, so the count is updated even for error responses; an
      // unparsable value leaves the previous count.
      if (lastAPICallsHeader != null) {
        try {
          lastAPICalls = Integer.parseInt(lastAPICallsHeader);
          Log.v("DarkSkyProvider", "X-Forecast-API-Calls @ DarkSky tryObtainWeatherData: " + lastAPICalls);
        } catch (NumberFormatException e) {
          Log.w("DarkSkyProvider", "X-Forecast-API-Calls @ DarkSky tryObtainWeatherData NumberFormatException: '" +
              lastAPICallsHeader + "' when trying to obtain weather data, probably this means the response is bad.", e);
        }
      }

      // A non-OK status without the call-count header gives code 3, and with it gives code 0.
      if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        // Without the API calls header the API key is assumed to be bad
        if (lastAPICallsHeader == null) {
          Log.e("DarkSkyProvider", "Not HTTP OK and no Last API calls header when trying to " +
              "obtain Dark Sky weather data, assuming bad API key");
          throw new SynchronizationException(3);
        } else {
          Log.e("DarkSkyProvider", "Not HTTP OK and Last API calls header when trying to " +
              "obtain Dark Sky weather data, assuming something weird happened");
          throw new SynchronizationException(0);
        }
      }

      String encoding = connection.getContentEncoding();
      InputStream input = connection.getInputStream(), streamSource = null;

      try {
        // With no encoding header, or an empty one, streamSource stays null and the raw stream is
        // parsed as is.
        if(encoding != null && !encoding.isEmpty()) {
          if ("gzip".equalsIgnoreCase(encoding)) {
            streamSource = new GZIPInputStream(input);
          } else if ("deflate".equalsIgnoreCase(encoding)) {
            streamSource = new InflaterInputStream(input);
          } else {
            Log.e("DarkSkyProvider",
                "Unsupported content encoding/compression when trying to " +
                    "obtain Dark Sky weather data (shouldn't happen): '" + encoding + "'");
            // Code 6 for any other encoding; the finally block below still closes the raw stream.
            throw new SynchronizationException(6);
          }
        }

        DarkSkyJSONReader reader = new DarkSkyJSONReader(streamSource != null ? streamSource : input);

        return reader.read(includeForecast);
      } finally {
        // If closing the decoder throws, the raw stream is closed before the error is rethrown, so
        // it is closed on both paths.
        if(streamSource != null) {
          try {
            streamSource.close();
          } catch(Throwable e) {
            input.close();
            throw e;
          }
        }
        input.close();
      }
    } catch (IOException e) {
      Log.e("DarkSkyProvider", "I/O exception of some sort when trying to obtain Dark Sky weather data", e);
      // I/O failures from connecting, reading or closing become code 0; SynchronizationExceptions
      // thrown above are not IOExceptions and pass through unchanged.
      throw new SynchronizationException(0);
    } finally {
      // Runs on every exit path, including thrown exceptions, once a connection has been opened.
      if(connection != null)
        connection.disconnect();
    }
  }
}
