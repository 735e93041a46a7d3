package org.ralderel.rainpaper.weather;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Test helper: DWML documents in the form the weather service sends (times with a "-05:00"
 * style offset), and a geocoder that places every location in one country.
 */
public final class Dwml {
    static final String CURRENT = "forecast.weather.gov/MapClick.php";
    static final String FORECAST = "graphical.weather.gov/xml/sample_products/browser_interface/ndfdXMLclient.php";

    private Dwml() {
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
    }

    private static String document(String type, String parameters) {
        return "<?xml version=\"1.0\"?>\n<dwml version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<head><product>test</product></head>"
                + "<data type=\"" + type + "\"><location><location-key>point1</location-key></location>"
                + "<time-layout time-coordinate=\"local\"><layout-key>k1</layout-key>"
                + "<start-valid-time>" + now() + "</start-valid-time></time-layout>"
                + "<parameters applicable-location=\"point1\">" + parameters + "</parameters></data></dwml>";
    }

    /** Current observations: one summary. */
    static byte[] current(String summary) {
        return document("current observations", "<weather time-layout=\"k1\"><name>Weather</name>"
                + "<weather-conditions weather-summary=\"" + summary + "\"/></weather>").getBytes();
    }

    /**
     * A forecast: light rain whose likelihood comes from the probability of precipitation (in
     * percent), after a value without a weather type.
     */
    static byte[] forecast(int percent) {
        return document("forecast", "<probability-of-precipitation type=\"floating\" units=\"percent\" time-layout=\"k1\">"
                + "<name>Probability</name><value>" + percent + "</value></probability-of-precipitation>"
                + "<weather time-layout=\"k1\"><name>Weather</name><weather-conditions>"
                + "<value coverage=\"areas\" intensity=\"none\"/>"
                + "<value coverage=\"chance\" intensity=\"moderate\" weather-type=\"rain\"/>"
                + "</weather-conditions></weather>").getBytes();
    }

    /** Robolectric's Geocoder that answers every location with an address in sCountryCode. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        static String sCountryCode = "US";

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setCountryCode(sCountryCode);
            return Collections.singletonList(address);
        }
    }
}
