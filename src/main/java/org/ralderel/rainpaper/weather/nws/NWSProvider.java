package org.ralderel.rainpaper.weather.nws;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ralderel.rainpaper.utils.TimeUtils;
import org.ralderel.rainpaper.weather.SynchronizationException;
import org.ralderel.rainpaper.weather.WeatherData;
import org.ralderel.rainpaper.weather.WeatherProvider;

/**
 * National Weather Service DWML weather provider.
 * This provider can be used for US locations.
 */
public class NWSProvider implements WeatherProvider {
	
	/** Time zone used for the dates sent to the NWS. */
	private static final TimeZone NWS_TIME_ZONE = TimeZone.getTimeZone("America/New_York");
	
	/** Date format used for the dates sent to the NWS. */
	private static final DateFormat NWS_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
	
	static {
		 // Keeps formatted offsets consistent no matter what the device's zone is. The shared
		 // formatter is not thread-safe.
		 NWS_DATE_FORMAT.setTimeZone(NWS_TIME_ZONE);
	}
	
	/**
	 * Constructs a URL to fetch and read forecast data through.
	 * @param latitude Latitude.
	 * @param longitude Longitude.
	 * @return A string URL to read through an InputStream.
	 */
	private String buildForecastURL(double latitude, double longitude) {
		// Request the time series from yesterday until tomorrow
		Date todayWithoutTime = TimeUtils.getTodayWithoutTime();
		// The window runs from yesterday to tomorrow, both truncated to midnight, which covers all
		// of today.
		return "http://graphical.weather.gov/xml/sample_products/browser_interface/ndfdXMLclient.php?"
				+ "lat=" + latitude + "&lon=" + longitude + "&product=time-series"
				+ "&begin=" + NWS_DATE_FORMAT.format(TimeUtils.getYesterday(todayWithoutTime))
				+ "&end=" + NWS_DATE_FORMAT.format(TimeUtils.getTomorrow(todayWithoutTime)) + "&qpf&wx";
	}
	
	/**
	 * Constructs a URL to fetch and read current weather data through.
	 * @param latitude Latitude.
	 * @param longitude Longitude.
	 * @return A string URL to read through an InputStream.
	 */
	private String buildCurrentWeatherURL(double latitude, double longitude) {
		return "http://forecast.weather.gov/MapClick.php?lat=" + latitude
				+ "&lon=" + longitude+ "&unit=0&lg=english&FcstType=dwml";
	}
	
	@Override
	public boolean isLimitReached() {
		return false;
	}
	
	/**
	 * Returns whether a location is supported by this provider.
	 * This uses Geocoder to determine the country the location is in.
	 * @param context Android context.
	 * @param latitude Latitude.
	 * @param longitude Longitude.
	 * @return True if the location is supported.
	 */
	@Override
	public boolean isLocationSupported(Context context, double latitude, double longitude) {
		// A location is supported by the NWS if the location is geocoded being in the US.
		Geocoder geocoder = new Geocoder(context, Locale.US);
		try {
			// The Geocoder may do network I/O, so this should not be called on the main thread.
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				String countryCode = address.getCountryCode();
				// When no address is found or the lookup fails, the location is treated as
				// unsupported.
				return countryCode != null && countryCode.equals("US");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public WeatherData obtainWeatherData(double latitude, double longitude, boolean allowForecast) throws SynchronizationException {
		// Fetch current weather data
		WeatherData data = tryObtainWeatherData(buildCurrentWeatherURL(latitude, longitude));
		// A null result covers any failure: a non-200 status, a network error or a parse error.
		if (data == null) {
			// Try forecast data (if allowed)
			if (allowForecast) {
				Log.w("NWSProvider", "Failed to fetch current weather data, attempting to fetch forecast..");
				data = tryObtainWeatherData(buildForecastURL(latitude, longitude));
			} else {
				// Code 1 means current data failed and forecast was not allowed; code 0 means
				// every attempt failed.
				throw new SynchronizationException(1);
			}
		}
		
		if (data == null) {
			Log.e("NWSProvider", "Weather data could not be fetched (invalid GPS coordinates?)");
			throw new SynchronizationException(0);
		}
		
		return data;
	}
	
	private WeatherData tryObtainWeatherData(String targetURL) {
		WeatherData data = null;
		try {
			URL url = new URL(targetURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Any status other than 200 yields null without reading the body.
			if (connection.getResponseCode() == 200) {
				try (InputStream inputStream = connection.getInputStream()) {
					DWMLReader reader = new DWMLReader(inputStream);
					data = reader.read();
				}
			}
			connection.disconnect();
		} catch (Exception ex) {
			// Every exception is swallowed, so callers see only null.
			Log.e("NWSProvider", Log.getStackTraceString(ex));
		}
		return data;
	}
	
}
