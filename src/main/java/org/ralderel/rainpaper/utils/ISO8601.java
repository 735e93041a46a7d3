/*
 * Parses an ISO 8601 local date-time, with or without a zone offset, into a Calendar in the
 * default time zone.
 */
package org.ralderel.rainpaper.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class ISO8601 {
    public static Calendar toCalendar(String iso8601string)
            throws ParseException {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss";
        // Exactly 19 characters is the form with no zone suffix, parsed in the default time zone,
        // while any longer string is expected to carry an offset.
        if (iso8601string.length() > 19) {
            pattern += 'X';
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        // A trailing "Z" becomes "+00:00", which 'X' parses like "-05:00" and "-0500".
        String finalString = iso8601string.replace("Z", "+00:00");
        Date date = simpleDateFormat.parse(finalString);
        if (date == null) {
            date = new Date();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
