package net.telderix.jazure.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ISO 8601 timestamps in UTC, as the service writes and reads them.
 */
public class ISO8601Helper {

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * For example 2009-07-21T17:52:54.685Z.
     */
    public static String formatISO8061(Date date) {
        return utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
    }

    /**
     * Reads a UTC timestamp with or without the trailing Z. The service sends seven
     * fractional-second digits; only the first three, the milliseconds, are kept.
     */
    public static Date parseISO8061(String text) {
        String value = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
        long millis = 0;
        int dot = value.indexOf('.');
        if (dot >= 0) {
            millis = Long.parseLong((value.substring(dot + 1) + "00").substring(0, 3));
            value = value.substring(0, dot);
        }
        try {
            return new Date(utcFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value).getTime() + millis);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an ISO 8601 timestamp: " + text, e);
        }
    }
}
