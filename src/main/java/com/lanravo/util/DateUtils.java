package com.lanravo.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server dates are UTC in the form "yyyy-MM-dd'T'HH:mm:ss", some with a trailing "Z" (Match) or
 * fractional seconds; shown dates use the device's date and time formats.
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String PRECISE_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateUtils() {
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        // A new formatter per call: SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Calendar dateToCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Now in UTC with milliseconds, for example "2016-05-04T13:02:07.250Z".
     */
    public static String getPreciseUtcDatetimeAsString() {
        return utcFormat(PRECISE_UTC_FORMAT).format(new Date());
    }

    /**
     * Parses a server date as UTC. What follows the seconds ("Z", ".250Z") is not needed; a
     * fraction of a second is ignored. Returns null for null or text that does not start with a
     * date in that form.
     */
    public static Date getServerDate(String date) {
        if (date == null) {
            return null;
        }
        // With a ParsePosition, parse returns null on failure instead of throwing and stops after
        // the seconds. So "2016-05-04T13:02:07.250Z" gives 13:02:07 UTC.
        return utcFormat(SERVER_FORMAT).parse(date, new ParsePosition(0));
    }

    /**
     * The current instant, comparable with dates from getServerDate.
     */
    public static Date getUtcDatetimeAsDate() {
        // A Date is an instant with no zone, so it compares directly with dates parsed as UTC.
        return new Date();
    }

    /**
     * The date in the device's short date format, or an empty string for no date.
     */
    public static String toCurrentSystemDateFormat(Context context, Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateFormat(context).format(date);
    }

    /**
     * A server date shown as the device's date, the separator and the device's time, for example
     * "5/4/2016, 1:02 PM"; an empty string when the date does not parse.
     */
    public static String toCurrentSystemDateAndTimeFormat(Context context, String date, String separator) {
        Date parsed = getServerDate(date);
        if (parsed == null) {
            return "";
        }
        // Both parts format the same instant in the device's time zone.
        return DateFormat.getDateFormat(context).format(parsed) + separator
                + DateFormat.getTimeFormat(context).format(parsed);
    }
}
