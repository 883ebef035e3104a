/*
 * Converts between Date values, epoch seconds and several text formats, and does day arithmetic,
 * mostly pinned to UTC. Every method is static and builds its own SimpleDateFormat or Calendar per
 * call, so no formatter state is shared between calls. Day keys in yyyy-MM-dd form link the
 * helpers: getKeyFromNormalizedDate and convertGetClipTimesDateToKey produce them, and
 * beginningofUTCDateFromKey turns one back into a UTC midnight. Methods that parse print any
 * ParseException and return null instead of throwing.
 */
package com.mellator.smartvueapiclient.model.Helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This class provides a host of date helper functions.
 */
public class DateHelper {
    /**
     * Multiplies by 1000 and truncates to whole milliseconds, so 1.5 seconds becomes 1500 ms; the
     * output still shows .000, because the format never prints the fraction.
     */
    public static String convertUnixTimeStampToISOString(Double seconds) {
        Date myDate = new Date();
        myDate.setTime((long) (seconds * 1000));
        return convertDateToISOString(myDate);
    }

    public static String convertDateToISOString(Date date) {

        // The .000 is literal text, so milliseconds always print as zero; with the zone set to
        // UTC, Z writes the offset as +0000.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000ZZZZZ");
        String getID = "UTC";
        s.setTimeZone(TimeZone.getTimeZone(getID));
        String format = s.format(date);
        return format;
    }

    public static Date beginningOfUTCDate(Date date) {
        return beginningOfDaySpecificTimeZone(date, TimeZone.getTimeZone("UTC"));
    }

    public static Date beginningOfDaySpecificTimeZone(Date date, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(timeZone);
        // Formatting to a day string and parsing it back in the same zone drops the time of day,
        // which gives midnight of that calendar day in that zone; the result is null if parsing
        // fails.
        String d = sdf.format(date);

        Date parsed = null;
        try {
            parsed = sdf.parse(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsed;
    }

    public static Date previousDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // setTimeZone keeps the instant, and adding a day in UTC, which has no daylight-saving
        // shifts, moves it by exactly 24 hours.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.DAY_OF_YEAR, -1);
        return cal.getTime();
    }

    public static Date nextDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Same as previousDay, but one day forward.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.DAY_OF_YEAR, +1);
        return cal.getTime();
    }

    public static Date addTimeToDate(Date date, Integer time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        // time is a count of seconds and may be negative; the result is exactly that many seconds
        // away.
        cal.add(Calendar.SECOND, time);
        return cal.getTime();
    }

    public static Boolean isSameUTCDate(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        // Both zones are set to UTC, so the year and day-of-year fields are read in UTC; 23:59 UTC
        // and 00:01 UTC the next day differ in day-of-year and return false.
        cal1.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal2.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal1.setTime(date1);
        cal2.setTime(date2);
        return ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)));
    }

    public static Integer daysBetweenDates(Date date1, Date date2) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date1);
        Calendar calendar2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar2.setTime(date2);
        long milliseconds1 = calendar.getTimeInMillis();
        long milliseconds2 = calendar2.getTimeInMillis();
        long diff = milliseconds2 - milliseconds1;
        // toDays truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1; the
        // result is negative when date2 is before date1.
        long diffDays = TimeUnit.MILLISECONDS.toDays(diff);

        return (int) diffDays;
    }

    public static String createTimeStamp(int hour, int minute, Boolean includeDate, Date date, TimeZone timeZone) {
        TimeZone tz = timeZone;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        // Hour and minute are set on the UTC day of date, keeping its seconds, and the result is
        // then shown in timeZone; hour 14, minute 30 with a UTC+2 zone prints 4:30 PM.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        Date newDate = cal.getTime();
        String ret = "";

        SimpleDateFormat sdf = null;

        if (includeDate) {
            sdf = new SimpleDateFormat("MM/dd/yy h:mm a");
        } else {
            sdf = new SimpleDateFormat("h:mm a");
        }
        sdf.setTimeZone(tz);
        ret = sdf.format(newDate);

        return ret;
    }

    public static Date beginningofUTCDateFromKey(String key) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Parses the key as midnight UTC of that day, the reverse of getKeyFromNormalizedDate;
            // returns null on failure.
            return df.parse(key);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String convertGetClipTimesDateToKey(String date) {
        // Locale.US lets English day and month names parse whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parsed = sdf.parse(date);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // Reformatting in UTC can shift the day: 01:00 +0200 is 23:00 UTC on the previous day,
            // so that earlier day becomes the key.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getKeyFromNormalizedDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    public static String getFormattedStringFromDate(Double seconds) {
        Date myDate = new Date();
        myDate.setTime((long) (seconds * 1000));
        // Produces the same text as convertUnixTimeStampToISOString for the same seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000ZZZZZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTime = sdf.format(myDate);

        return currentTime;
    }

    public static Date getDateFromISOString(String date) {
        // The input must carry the literal .000 after the seconds, otherwise parsing fails and
        // null is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000ZZZZZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date getDateFromUTCString(String date) {
        // Uses the same pattern and gives the same result as convertUTCStringToDate; the offset
        // written in the text fixes the instant.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date convertDateToTimeZone(Date date, TimeZone timeZone) {
        // Get the values from the other TimeZone
        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.setTime(date);

        // Create a new Calendar using the destination TimeZone
        Calendar calendar = Calendar.getInstance(timeZone);
        // Copies the wall-clock year through minute, read in the default zone, into the target
        // zone. So 10:00 stays 10:00 but names a different instant unless both zones share an
        // offset; seconds and milliseconds stay as getInstance set them.
        calendar.set(Calendar.YEAR, otherCalendar.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, otherCalendar.get(Calendar.MONTH));
        calendar.set(Calendar.DATE, otherCalendar.get(Calendar.DATE));
        calendar.set(Calendar.HOUR_OF_DAY, otherCalendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, otherCalendar.get(Calendar.MINUTE));

        return calendar.getTime();
    }

    public static Date convertUTCStringToDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String convertSecondsToString(Integer seconds) {
        // Integer division truncates: 59 gives 59s, 90 gives 1m, 3599 gives 59m, 86400 gives 24h,
        // and anything above a day gives an empty string.
        if (seconds < 60) {
            return seconds + "s";
        }
        else if (seconds < 3600) {
            return String.valueOf(seconds / 60) + "m";
        }
        else if (seconds <= 86400) {
            return String.valueOf(seconds / 3600) + "h";
        }
        return "";
    }
}
