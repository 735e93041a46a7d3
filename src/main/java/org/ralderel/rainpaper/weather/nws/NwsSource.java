/*
 * Supplies weather for a location from the US National Weather Service by downloading DWML over
 * HTTP and handing the stream to DwmlReader. obtainWeatherData first asks for current conditions
 * and, only when that yields nothing and forecasts are allowed, requests a time-series forecast
 * covering yesterday to tomorrow. Failures in either request are logged and turned into a null
 * result, which ends up as a WeatherSyncException with code 1 when the fallback is not allowed and
 * code 0 when both attempts fail. isLocationSupported reverse-geocodes the position to check that
 * it lies in the United States.
 */
package org.ralderel.rainpaper.weather.nws;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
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
import org.ralderel.rainpaper.weather.WeatherData;
import org.ralderel.rainpaper.weather.WeatherSource;
import org.ralderel.rainpaper.weather.WeatherSyncException;

public class NwsSource implements WeatherSource {
    private static final TimeZone NWS_TIME_ZONE = TimeZone.getTimeZone("America/New_York");
    /**
     * Produces minute-precision timestamps with a numeric zone offset, such as -0500, rendered in
     * the New York zone set below.
     */
    private static final DateFormat NWS_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    static {
        NWS_DATE_FORMAT.setTimeZone(NWS_TIME_ZONE);
    }

    private String buildCurrentWeatherUrl(Location loc) {
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        return "https://forecast.weather.gov/MapClick.php?lat=" + latitude +
                "&lon=" + longitude +
                "&unit=0&lg=english&FcstType=dwml";
    }

    private String buildForecastUrl(Location loc) {
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        Date now = TimeUtils.getTodayWithoutTime();
        // The window runs from yesterday's midnight to tomorrow's midnight, both computed from
        // today without a time of day.
        String begin = NWS_DATE_FORMAT.format(TimeUtils.getYesterday(now));
        String end = NWS_DATE_FORMAT.format(TimeUtils.getTomorrow(now));

        return "https://graphical.weather.gov/xml/sample_products/browser_interface/ndfdXMLclient.php" +
                "?lat=" + latitude +
                "&lon=" + longitude +
                "&product=time-series&begin=" + begin +
                "&end=" + end +
                "&qpf&wx";
    }

    /**
     * Returns the parsed data, or null when the status is not 200 or anything throws while
     * connecting, reading or parsing; the stream is closed by try-with-resources.
     */
    private WeatherData tryObtainWeatherData(String endpoint) {
        DwmlReader reader;
        HttpURLConnection urlConnection;

        try {
            /* Create connection */
            URL url = new URL(endpoint);
            urlConnection = (HttpURLConnection)url.openConnection();

            /* Send a browser User-Agent */
            urlConnection.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.82 Safari/537.36"
            );

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream is = urlConnection.getInputStream()) {
                    reader = new DwmlReader(is);
                    return reader.read();
                }
            }
        } catch (Exception e) {
            Log.e("NwsSource", Log.getStackTraceString(e));
        }

        return null;
    }

    @Override
    public boolean usesLocationServices() {
        return true;
    }

    @Override
    public boolean needsNetworkCallback() {
        return true;
    }

    @Override
    public boolean isLimitReached() {
        return false;
    }

    @Override
    public boolean isLocationSupported(Context context, Location location) {
        Geocoder geocoder = new Geocoder(context, Locale.US);

        try {
            // Up to three candidate addresses are checked; any one with country code "US" is
            // enough.
            List<Address> addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    3);
            /* NWS only supports the United States */
            if (addresses == null)
                return false;

            for (Address addr : addresses) {
                String code = addr.getCountryCode();
                if (code != null && code.equals("US"))
                    return true;
            }
        } catch (IOException e) {
            // A geocoder failure counts as unsupported, since execution falls through to the final
            // return false.
            Log.e("NwsSource", "could not check if location is supported", e);
        }

        return false;
    }

    @Override
    public WeatherData obtainWeatherData(Context context, Location location, boolean allowForecast) throws WeatherSyncException {
        String url = buildCurrentWeatherUrl(location);
        WeatherData data = tryObtainWeatherData(url);

        if (data == null) {
            if (!allowForecast) {
                // Code 1 marks a failed current-weather fetch when the forecast fallback is not
                // allowed.
                throw new WeatherSyncException(1);
            }

            Log.w("NwsSource", "Failed to fetch current weather data, attempting to fetch forecast..");

            url = buildForecastUrl(location);
            data = tryObtainWeatherData(url);
        }

        if (data == null) {
            Log.e("NwsSource", "Weather data could not be fetched (invalid GPS coordinates?)");
            // Code 0 means that both the current and forecast requests returned nothing.
            throw new WeatherSyncException(0);
        }

        return data;
    }
}
