/*
 * Parses and formats dates in several string shapes: two API input patterns, UTC output strings,
 * and local display strings. The parse helpers return null for null, for the literal text "null"
 * and for text that fails to parse, so callers must null-check. The two API parse formats are
 * shared static instances; every other method builds a new formatter per call.
 */
package com.prirenia.doctorassistant.utils;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Both instances are shared by every parseApiDate call, and SimpleDateFormat keeps state while
     * parsing, so these calls should stay on one thread. The zone comes from the offset in the
     * string itself.
     */
    private static SimpleDateFormat DATE_FORMAT_API_OLD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
    private static SimpleDateFormat DATE_FORMAT_API = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ");

    public static Date parseApiDate(String dateStr) {
        Date date = null;
        if (dateStr != null && !dateStr.equals("null")) {
            // A 'T' anywhere in the text selects the pattern with milliseconds; anything else is
            // parsed as space-separated date, time and offset.
            SimpleDateFormat dateFormat = (dateStr.contains("T")) ? DATE_FORMAT_API_OLD : DATE_FORMAT_API;
            try {
                date = dateFormat.parse(dateStr);
            } catch (ParseException e) {
                Bugsnag.addToTab("DateError", "dateString", dateStr);
                Bugsnag.notify(e, Severity.WARNING);
            } catch (Exception e) {
                Bugsnag.addToTab("DateError", "dateString", dateStr);
                Bugsnag.notify(e, Severity.WARNING);
                throw e;
            }
        }
        return date;
    }

    public static Date parseHumanDate(String dateStr) {
        Date date = null;
        if (dateStr != null && !dateStr.equals("null")) {
            // Uses the default locale's date style, so which text parses depends on the device's
            // locale.
            DateFormat dateFormat = DateFormat.getDateInstance();
            try {
                date = dateFormat.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public static String formatApiDate(Date date) {
        // Date only, formatted in the device's time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    public static Date getDate(long timestamp) {
        Date date = new Date(timestamp);
        return date;
    }

    public static String getTimeUTC() {
        // Forcing UTC makes the offset print as +0000, which parseUtcStringToDate can read back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date();
        String strDate = sdf.format(d).trim();
        return strDate;
    }

    public static String getDateNow() {
        // Has no offset and uses the device's zone, unlike the API strings.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        return sdf.format(new Date());
    }

    public static Date parseUtcStringToDate(String date) {
        Date convertedDate = null;
        if (date != null && !date.equals("null")) {
            // The pattern needs an offset after the seconds, the shape getTimeUTC produces.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            convertedDate = null;
            try {
                convertedDate = sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return convertedDate;
    }

    public static String dateToApiDateString(Date date) {
        if(date == null) {
            return null;
        }

        // Same pattern as DATE_FORMAT_API_OLD but rendered in UTC. The output contains 'T', so
        // parseApiDate sends it back through that pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    public static String formatDateUniversalDay(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy");
        // The default Calendar's zone is the device zone.
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        sdf.setTimeZone(tz);
        String dateString = sdf.format(date).trim();
        return dateString;
    }

    public static String formatDateUniversalDayTime(Date date) {
        // Minutes are padded (h:mm), so five past nine shows as 9:05.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy h:mm a");
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        sdf.setTimeZone(tz);
        String dateString = sdf.format(date).trim();
        return dateString;
    }

    public static Date minutesAgo(int numberOfMinutes) {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Negating the count moves backwards: 30 gives thirty minutes before now, and a negative
        // count lands in the future.
        calendar.add(Calendar.MINUTE, numberOfMinutes * -1);
        return calendar.getTime();
    }
}
