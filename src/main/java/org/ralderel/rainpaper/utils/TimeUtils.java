/*
 * Converts between minutes, hours and milliseconds, and derives calendar dates in the default time
 * zone.
 */
package org.ralderel.rainpaper.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class TimeUtils {
    private TimeUtils() {
    }

    public static long minutesToMilliseconds(long minutes) {
        // TimeUnit saturates instead of overflowing and gives Long.MAX_VALUE for very large
        // inputs.
        return TimeUnit.MINUTES.toMillis(minutes);
    }

    public static long hoursToMilliseconds(long hours) {
        return TimeUnit.HOURS.toMillis(hours);
    }

    public static long millisecondsToHours(long milliseconds) {
        // Truncates: 5,400,000 ms, which is 1.5 hours, gives 1.
        return TimeUnit.MILLISECONDS.toHours(milliseconds);
    }

    /** Today at 00:00 local time. */
    public static Date getTodayWithoutTime() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY rather than HOUR, so midnight is set regardless of AM or PM.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The same time of day, {@code days} calendar days later. */
    public static Date getDaysAfter(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar arithmetic rolls over months and years, so the last day of a month plus one is
        // the first of the next; across a DST change the gap is not exactly 24 hours per day.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date getYesterday(Date date) {
        return getDaysAfter(date, -1);
    }

    public static Date getTomorrow(Date date) {
        return getDaysAfter(date, 1);
    }
}
