/*
 * Covers what starts a weather sync and when one is skipped. One test sends sender-3 requests
 * through onHandleIntent and onStartCommand and reads LocalWeb hit counts to tell whether current
 * observations were fetched. It uses reflection on mSyncInProgress and the service's mLooper to
 * hold a sync as running and to drain queued work. Another test follows the ACTION_SCHEDULE alarm
 * as it is cleared by a sender-1 sync while no wallpaper component is set, then set about 15
 * minutes out once one is. The last test checks that ConnectivityChangeReceiver starts
 * RefreshService and then a sender-3 sync.
 */
package org.ralderel.rainpaper.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.ConnectivityChangeReceiver;
import org.ralderel.rainpaper.InterceptableIntentService;
import org.ralderel.rainpaper.LocalWeb;
import org.ralderel.rainpaper.RainpaperService;
import org.ralderel.rainpaper.backgrounds.RefreshService;
import org.ralderel.rainpaper.utils.TimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dwml.CountryGeocoder.class)
public class WeatherTriggerTest {
    @Test
    public void networkTriggerSyncsOnlyWhenDueAndBusySyncsDropRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("weather_synchronize", true)
                .putFloat("last_location_latitude", 40.7f).putFloat("last_location_longitude", -74f)
                .putLong("last_sync_time_millis", System.currentTimeMillis()).commit();
        LocalWeb web = LocalWeb.get();
        web.serve(Dwml.CURRENT, "text/xml", Dwml.current("Rain"));
        WeatherSynchronizer service = Robolectric.buildService(WeatherSynchronizer.class).create().get();
        Intent network = new Intent("org.ralderel.rainpaper.weather.action.SYNCHRONIZE")
                .putExtra("org.ralderel.rainpaper.weather.action.SENDER", 3);

        // a network appears before a sync is due: only the alarm is made sure of
        service.onHandleIntent(network);
        assertEquals(0, web.hits(Dwml.CURRENT));
        // Even without a fetch, the request leaves an alarm scheduled.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // An hour-old sync time makes the next request due, so it fetches once.
        prefs.edit().putLong("last_sync_time_millis", System.currentTimeMillis() - 3600000L).commit();
        service.onHandleIntent(network);
        assertEquals(1, web.hits(Dwml.CURRENT));

        // while a sync runs, another request is dropped before it is queued
        Field inProgress = WeatherSynchronizer.class.getDeclaredField("mSyncInProgress");
        inProgress.setAccessible(true);
        inProgress.setBoolean(service, true);
        // A sync time of 1 makes the request due, so only the in-progress flag can account for the
        // missing fetch.
        prefs.edit().putLong("last_sync_time_millis", 1).commit();
        service.onStartCommand(network, 0, 7);
        // Idling the looper held in InterceptableIntentService's mLooper runs any queued work, so
        // an unchanged count of 1 means the request never ran.
        Field looper = InterceptableIntentService.class.getDeclaredField("mLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
        assertEquals(1, web.hits(Dwml.CURRENT));

        inProgress.setBoolean(service, false);
        // With the flag cleared, the same request is queued and runs, which brings the count to 2.
        service.onStartCommand(network, 0, 8);
        shadowOf((Looper) looper.get(service)).idle();
        assertEquals(2, web.hits(Dwml.CURRENT));
    }

    @Test
    public void alarmWhileHiddenUnschedulesAndTheNextEngineSchedulesAgain() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("weather_synchronize", true).commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        WeatherSynchronizer service = Robolectric.buildService(WeatherSynchronizer.class).create().get();
        Intent schedule = new Intent("org.ralderel.rainpaper.weather.action.ACTION_SCHEDULE");

        // With the switch on, ACTION_SCHEDULE sets an alarm. The sender-1 sync below, made while
        // no wallpaper component is set, removes it.
        service.onHandleIntent(schedule);
        assertNotNull(alarms.peekNextScheduledAlarm());
        service.onHandleIntent(new Intent("org.ralderel.rainpaper.weather.action.SYNCHRONIZE")
                .putExtra("org.ralderel.rainpaper.weather.action.SENDER", 1));
        assertNull(alarms.peekNextScheduledAlarm());

        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // Once this service is the wallpaper component, scheduling again sets the alarm about 15
        // minutes ahead, with a minute's slack for the time the calls take.
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, RainpaperService.class));
        service.onHandleIntent(schedule);
        long in = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(Math.abs(TimeUtils.minutesToMilliseconds(15) - in) < 60000);
    }

    @Test
    public void connectivityReceiverSendsEachRequestToItsService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        // An empty Intent is enough here. The started services are read in order: RefreshService
        // first, then WeatherSynchronizer with sender 3.
        new ConnectivityChangeReceiver().onReceive(app, new Intent());
        assertEquals(RefreshService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(WeatherSynchronizer.class.getName(), sync.getComponent().getClassName());
        assertEquals(3, sync.getIntExtra("org.ralderel.rainpaper.weather.action.SENDER", 0));
    }
}
