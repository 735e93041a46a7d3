/*
 * Runs RefreshService through scheduling, a manual refresh, a fallback alarm while the wallpaper
 * is not shown, scheduling again once it is shown, a long interval, rescheduling and unscheduling.
 * After each step it reads the next AlarmManager alarm through Robolectric's shadow. The
 * background source is set to id 2 with two small generated images, and the gallery source gets a
 * one-hour interval. Times are compared within a minute because both the service and the test
 * compute them from System.currentTimeMillis.
 */
package org.ralderel.rainpaper.backgrounds;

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
import android.graphics.Color;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.RainpaperService;
import org.ralderel.rainpaper.utils.TimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RefreshScheduleTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final RefreshService mService = Robolectric.buildService(RefreshService.class).create().get();
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    private void handle(String action, int sender) {
        mService.onHandleIntent(new Intent(action).putExtra(RefreshService.EXTRA_REFRESH_SENDER_ID, sender));
    }

    /**
     * Returns the milliseconds from now to the next scheduled alarm, or -1 when there is none. For
     * example, an alarm set one hour ahead reads as about 3600000.
     */
    private long alarmIn() {
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        return alarm == null ? -1 : alarm.getTriggerAtMs() - System.currentTimeMillis();
    }

    /**
     * The 60000 ms tolerance absorbs the time that passes between the service scheduling an alarm
     * and the test reading the clock.
     */
    private static boolean about(long expected, long actual) {
        return Math.abs(expected - actual) < 60000;
    }

    @Test
    public void schedulesRefreshesAndUnschedules() throws Exception {
        Bundle options = new Bundle();
        // The images go into the options under "images" as a string list.
        options.putStringArrayList("images", new ArrayList<>(Arrays.asList(
                Images.image(mApp, "r.png", Color.RED, 8, 8), Images.image(mApp, "g.png", Color.GREEN, 8, 8))));
        new BackgroundStorage(mApp).setBackgroundSource(2, options);
        GallerySource.get().setRefreshInterval(TimeUtils.hoursToMilliseconds(1));

        handle(RefreshService.ACTION_SCHEDULE, 0);
        // A one-hour interval with the schedule action gives an alarm about 3600000 ms away.
        assertTrue(about(TimeUtils.hoursToMilliseconds(1), alarmIn()));

        // a manual refresh happens at once and counts as the last one
        handle(RefreshService.ACTION_REFRESH, RefreshService.REQUEST_UNSPECIFIED);
        long last = mPrefs.getLong("last_successful_refresh", 0);
        // The stored last-refresh time is now, within the one-minute tolerance.
        assertTrue(about(System.currentTimeMillis(), last));

        // the alarm while the wallpaper is not shown: nothing more is scheduled
        handle(RefreshService.ACTION_REFRESH, RefreshService.REQUEST_FALLBACK);
        // The fallback alarm clears the scheduled alarm because the wallpaper isn't the live
        // wallpaper yet.
        assertNull(mAlarms.peekNextScheduledAlarm());

        shadowOf(mApp).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // From here on, RainpaperService is the live wallpaper, so the schedule action sets an
        // alarm again.
        WallpaperManager.getInstance(mApp).setWallpaperComponent(new ComponentName(mApp, RainpaperService.class));
        // shown again: the engine's SCHEDULE sets the alarm again
        handle(RefreshService.ACTION_SCHEDULE, 0);
        assertTrue(about(TimeUtils.hoursToMilliseconds(1), alarmIn()));

        // over the 72-hour cap the alarm comes twice, the second time when the interval is over
        GallerySource.get().setRefreshInterval(TimeUtils.hoursToMilliseconds(96));
        // The interval is 96 hours and the last refresh was 72 hours ago, so 96 - 72 = 24 hours
        // are left before the next refresh is due.
        mPrefs.edit().putLong("last_successful_refresh", System.currentTimeMillis() - TimeUtils.hoursToMilliseconds(72)).commit();
        handle(RefreshService.ACTION_REFRESH, RefreshService.REQUEST_FALLBACK);
        // The fallback alarm lands on the remaining 24 hours rather than on the full 96-hour
        // interval.
        assertTrue(about(TimeUtils.hoursToMilliseconds(24), alarmIn()));

        handle(RefreshService.ACTION_RESCHEDULE, 0);
        // Rescheduling recomputes the alarm from the same stored time, so it again lands about 24
        // hours away.
        assertTrue(about(TimeUtils.hoursToMilliseconds(24), alarmIn()));
        // Unscheduling is sent with no sender extra at all, and it still removes the pending
        // alarm.
        mService.onHandleIntent(new Intent(RefreshService.ACTION_UNSCHEDULE));
        assertNull(mAlarms.peekNextScheduledAlarm());
    }
}
