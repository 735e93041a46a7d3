/*
 * Feeds WeatherSynchronizer two location intents and checks which one is kept. The geocoder shadow
 * answers with sCountryCode, and LocalWeb serves a current-observations document. A location in
 * the source's country is stored and its weather fetched, while one outside it is refused. The
 * test subscribes to SyncLocationObtainedEvent and records each isLocationValid in order.
 */
package org.ralderel.rainpaper.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.LocalWeb;
import org.ralderel.rainpaper.events.SyncLocationObtainedEvent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dwml.CountryGeocoder.class)
public class WeatherLocationTest {
    private final List<Boolean> mValid = new ArrayList<>();

    @Subscribe
    public void onEvent(SyncLocationObtainedEvent event) {
        mValid.add(event.isLocationValid());
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void supportedLocationsAreKeptAndSynchronized() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("weather_synchronize", true).commit();
        LocalWeb web = LocalWeb.get();
        web.serve(Dwml.CURRENT, "text/xml", Dwml.current("Heavy Rain"));
        WeatherSynchronizer service = Robolectric.buildService(WeatherSynchronizer.class).create().get();
        EventBus.getDefault().register(this);

        // from the location services
        service.onHandleIntent(new Intent("org.ralderel.rainpaper.weather.action.LOCATION_UPDATE")
                .putExtra("org.ralderel.rainpaper.weather.EXTRA_LOCATION", location(40.7, -74)));
        // A supported update stores the coordinates, marks the location supported and fetches
        // current observations once. It maps "Heavy Rain" to a rain intensity of 0.8.
        assertEquals(40.7f, prefs.getFloat("last_location_latitude", 0), 0);
        assertTrue(prefs.getBoolean("sync_location_supported", false));
        assertEquals(1, web.hits(Dwml.CURRENT));
        assertEquals(0.8, WeatherData.fromPreference(prefs, "weather_data").mRainIntensity, 1e-9);

        // from the map, outside the source's country
        Dwml.CountryGeocoder.sCountryCode = "CA";
        service.onHandleIntent(new Intent("org.ralderel.rainpaper.weather.action.SET_LOCATION")
                .putExtra("org.ralderel.rainpaper.weather.EXTRA_LOCATION", location(45.5, -73.6)));
        assertEquals(40.7f, prefs.getFloat("last_location_latitude", 0), 0);
        assertFalse(prefs.getBoolean("sync_location_supported", true));
        assertEquals(1, web.hits(Dwml.CURRENT));
        // One event per intent: valid for the first, invalid for the second.
        assertEquals(List.of(true, false), mValid);
        EventBus.getDefault().unregister(this);
    }
}
