/*
 * Fetches weather from the forecast.io API and turns it into WeatherData. obtainWeatherData reads
 * the key from default shared preferences, builds the request URL and calls tryObtainWeatherData.
 * That method makes one GET request, records the API call count header, unwraps gzip or deflate
 * bodies and hands the stream to FCIOJSONReader. Failures surface as SynchronizationException with
 * a numeric code, and the stored call count drives isLimitReached.
 */
package org.ralderel.rainpaper.weather.fcio;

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

public class FCIOProvider extends WeatherProvider {
	public FCIOProvider(Context context) {
		super(context);
	}

	public String getApiKey() {
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString("forecastio_key", null);
	}

	/**
	 * The key goes into the path. A minimal request excludes minutely, hourly and daily, leaving
	 * only currently; otherwise only minutely is excluded so the reader has hourly and daily
	 * points to search.
	 */
	private String buildForecastURL(double latitude, double longitude, boolean minimalRequest) {
		return "https://api.forecast.io/forecast/" + getApiKey() + "/" + latitude + "," + longitude +
				"?lang=en" +
				(minimalRequest ? "&exclude=minutely,hourly,daily" : "&exclude=minutely");
	}

	@Override
	public boolean isLimitReached() {
		// Starts at -1, so this stays false until a response reports more than 1000 calls; a
		// response without the header keeps the previous count.
		return (lastAPICalls > 1000);
	}
	
	@Override
	public boolean isLocationSupported(double latitude, double longitude) {
		return true;
	}

	@Override
	public WeatherData obtainWeatherData(double latitude, double longitude, boolean getSurroundingForecast)
			throws SynchronizationException {
		if (getApiKey() == null)
			throw new SynchronizationException(2);

		// The minimal URL is used exactly when no surrounding forecast is wanted, and read then
		// takes the currently point first.
		WeatherData data = tryObtainWeatherData(buildForecastURL(latitude, longitude, !getSurroundingForecast), getSurroundingForecast);

		// A null result from the reader ends in code 0, the same code used for I/O failures.
		if (data != null)
			return data;

		System.out.println("Weather data could not be fetched (invalid GPS coordinates?)");
		throw new SynchronizationException(0);
	}

	private WeatherData tryObtainWeatherData(String urlString, boolean getSurroundingForecast) throws SynchronizationException {
		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setUseCaches(false);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(false);
				urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");

				urlConnection.connect();

				// Read before the status check because its presence on a failed response chooses
				// between code 0 and code 3 below. A value that does not parse is logged and the
				// old count is kept.
				String headerLastAPICalls = urlConnection.getHeaderField("X-Forecast-API-Calls");
				if(headerLastAPICalls != null) {
					try {
						lastAPICalls = Integer.parseInt(headerLastAPICalls);
						Log.v("FCIOProvider", "X-Forecast-API-Calls @ fcio tryObtainWeatherData: " + lastAPICalls);
					} catch(NumberFormatException nfe) {
						Log.w("FCIOProvider", "X-Forecast-API-Calls @ fcio tryObtainWeatherData NumberFormatException: '" +
								headerLastAPICalls + "' when trying to obtain weather data, probably this means the response is bad.",
								nfe);
					}
				}
				
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String contentEncoding = urlConnection.getContentEncoding();
					InputStream urlInput = urlConnection.getInputStream();
					InputStream contentInput = null;
					try {
						//try to decompress the input stream
						if((contentEncoding != null) && !contentEncoding.isEmpty()) {
							if("gzip".equalsIgnoreCase(contentEncoding))
								contentInput = new GZIPInputStream(urlInput);
							else if("deflate".equalsIgnoreCase(contentEncoding))
								contentInput = new InflaterInputStream(urlInput);
							else {
								Log.e("FCIOProvider", "Unsupported content encoding/compression " +
										"when trying to obtain fcio weather data (shouldn't happen): '" +
										contentEncoding + "'");
								throw new SynchronizationException(6);
							}
						}
								
						FCIOJSONReader jsonReader = new FCIOJSONReader(contentInput != null ? contentInput : urlInput);
						return jsonReader.read(getSurroundingForecast);
					} finally {
						// Closes the decoding stream first, then the raw stream in an inner
						// finally so it is closed even if the first close throws.
						if(contentInput != null)
							try {
								contentInput.close();
							} finally {
								urlInput.close();
							}
						else
							urlInput.close();
					}
				} else if(headerLastAPICalls != null) {
					Log.e("FCIOProvider", "Not HTTP OK and Last API calls header when trying to obtain" +
							" fcio weather data, assuming something weird happened");
					throw new SynchronizationException(0);
				} else {
					Log.e("FCIOProvider", "Not HTTP OK and no Last API calls header when trying to obtain" +
							" fcio weather data, assuming bad API key");
					throw new SynchronizationException(3);
				}
			} finally {
				// Runs on every exit from the request, including the exceptions thrown above.
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		} catch (MalformedURLException mue) {
			// the URL carries the API key, so it is not logged
			Log.e("FCIOProvider", "Malformed URL when trying to obtain fcio weather data" +
					" (shouldn't happen)", mue);
			throw new SynchronizationException(5);
		} catch (IOException ioException) {
			// Connection and read errors end here as code 0, as do GZIPInputStream failures on a
			// corrupt header, since those are IOExceptions.
			Log.e("FCIOProvider", "I/O exception of some sort when trying to obtain fcio weather data", ioException);
			throw new SynchronizationException(0);
		}
	}

	private static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
	private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
	protected boolean getSurroundingForecast = true;
	
	/**
	 * Last parsed value of the X-Forecast-API-Calls header, or -1 until one is parsed.
	 */
	protected int lastAPICalls = -1;
	protected Date lastAPICall = null;
}
