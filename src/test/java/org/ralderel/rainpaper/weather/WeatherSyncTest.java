/*
 * Runs three SYNCHRONIZE passes against LocalWeb with a stored location and the sync switch on:
 * current observations first, then a forecast once they are removed, then neither. Each pass reads
 * back the weather data saved to preferences. The first pass also checks the sticky
 * WeatherDataChangedEvent and the sync time, and the last checks the failure notification and its
 * retry action.
 */
package org.ralderel.rainpaper.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.LocalWeb;
import org.ralderel.rainpaper.events.WeatherDataChangedEvent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dwml.CountryGeocoder.class)
public class WeatherSyncTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    private final WeatherSynchronizer mService = Robolectric.buildService(WeatherSynchronizer.class).create().get();

    private void synchronize() {
        mService.onHandleIntent(new Intent("org.ralderel.rainpaper.weather.action.SYNCHRONIZE")
                .putExtra("org.ralderel.rainpaper.weather.action.SENDER", 0));
    }

    @Test
    public void syncSavesTheWeatherOrTellsOfTheFailure() throws Exception {
        // Granted up front so that the failure notification at the end can be posted.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        mPrefs.edit().putBoolean("weather_synchronize", true)
                .putFloat("last_location_latitude", 40.7f).putFloat("last_location_longitude", -74f).commit();
        LocalWeb web = LocalWeb.get();

        web.serve(Dwml.CURRENT, "text/xml", Dwml.current("Light Rain"));
        synchronize();
        WeatherData data = WeatherData.fromPreference(mPrefs, "weather_data");
        // "Light Rain" from current observations gives a chance of 1.0 at an intensity of 0.3.
        assertEquals(1.0, data.mChanceOfRain, 1e-9);
        assertEquals(0.3, data.mRainIntensity, 1e-9);
        WeatherDataChangedEvent event = EventBus.getDefault().getStickyEvent(WeatherDataChangedEvent.class);
        assertTrue(event.isFromSynchronizer());
        assertEquals(0.3, event.getWeatherData().mRainIntensity, 1e-9);
        // The stored sync time must be within a minute of now, so it has to be written during this
        // pass.
        assertTrue(System.currentTimeMillis() - mPrefs.getLong("last_sync_time_millis", 0) < 60000);

        // no current conditions: the forecast, whose chance comes in percent
        web.remove(Dwml.CURRENT);
        web.serve(Dwml.FORECAST, "text/xml", Dwml.forecast(80));
        synchronize();
        data = WeatherData.fromPreference(mPrefs, "weather_data");
        // The forecast's 80 percent becomes a chance of 0.8. Its moderate rain value gives an
        // intensity of 0.7, even though a value without a weather type comes first in the
        // document.
        assertEquals(0.8, data.mChanceOfRain, 1e-9);
        assertEquals(0.7, data.mRainIntensity, 1e-9);

        // neither: the notification offers a retry
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification with id 2 exists before this pass, so the one read after it comes from
        // the failed sync.
        assertNull(shadowOf(notifications).getNotification(2));
        web.remove(Dwml.FORECAST);
        synchronize();
        Notification failure = shadowOf(notifications).getNotification(2);
        Intent retry = shadowOf(failure.actions[0].actionIntent).getSavedIntent();
        assertEquals("org.ralderel.rainpaper.weather.action.SYNCHRONIZE", retry.getAction());
        // The retry carries sender 4, not the 0 that this pass was started with.
        assertEquals(4, retry.getIntExtra("org.ralderel.rainpaper.weather.action.SENDER", 0));
    }
}
