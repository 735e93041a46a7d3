/*
 * Checks TimeUtils day arithmetic and unit conversions, ISO8601 offset parsing, and SystemUtils'
 * wallpaper check under Robolectric. The day test switches the JVM default time zone and restores
 * it in finally, so later tests keep the previous zone.
 */
package org.ralderel.rainpaper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.RainpaperService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void daysAreCalendarDaysFromMidnight() {
        TimeZone previous = TimeZone.getDefault();
        // 2026-03-08 has 23 hours in New York
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Date today = TimeUtils.getTodayWithoutTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(today);
            assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE)
                    + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND));

            // set changes only the date fields and keeps today's time of day, which the assertion
            // above showed is midnight.
            calendar.set(2026, Calendar.MARCH, 7);
            Date beforeChange = calendar.getTime();
            // Three days from the 7th crosses the 23-hour day. The test therefore checks both the
            // 10th and hour 0, because adding 3 × 24 hours would land at 01:00.
            calendar.setTime(TimeUtils.getDaysAfter(beforeChange, 3));
            assertEquals(10, calendar.get(Calendar.DAY_OF_MONTH));
            assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY));
            // Tomorrow followed by yesterday must return the exact instant, midnight on the 7th.
            calendar.setTime(TimeUtils.getYesterday(TimeUtils.getTomorrow(beforeChange)));
            assertEquals(beforeChange, calendar.getTime());
        } finally {
            TimeZone.setDefault(previous);
        }
        // 2 hours plus 59 minutes is 10,740,000 ms, which converts back to 2, so
        // millisecondsToHours truncates rather than rounds.
        assertEquals(2, TimeUtils.millisecondsToHours(TimeUtils.hoursToMilliseconds(2) + TimeUtils.minutesToMilliseconds(59)));
    }

    @Test
    public void iso8601ReadsEachOffsetForm() throws Exception {
        long expected = 1767341045000L; // 2026-01-02T08:04:05Z
        // Colon offset, compact offset and Z must all give one UTC instant: 03:04:05 at -05:00 is
        // 08:04:05 UTC.
        assertEquals(expected, ISO8601.toCalendar("2026-01-02T03:04:05-05:00").getTimeInMillis());
        assertEquals(expected, ISO8601.toCalendar("2026-01-02T03:04:05-0500").getTimeInMillis());
        assertEquals(expected, ISO8601.toCalendar("2026-01-02T08:04:05Z").getTimeInMillis());
    }

    @Test
    public void wallpaperIsActiveOnlyAsThisService() {
        Application app = RuntimeEnvironment.getApplication();
        WallpaperManager manager = WallpaperManager.getInstance(app);
        // Inactive until a component is set, and setting it needs SET_WALLPAPER_COMPONENT granted
        // in the shadow application.
        assertFalse(SystemUtils.isWallpaperActive(app));
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        manager.setWallpaperComponent(new ComponentName(app, RainpaperService.class));
        assertTrue(SystemUtils.isWallpaperActive(app));
    }
}
