package com.quasalor.techtronic.util;

import android.util.Log;

import com.talmedor.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneUtil {

    public static final int OFFSET_MULTIPLIER = 60 * 60 * 1000;

    private static final int MILLIS_PER_MINUTE = 60 * 1000;
    private static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    private static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    /** Returns one <code>TimeZone</code> per distinct display name and raw offset, sorted by display name. */
    public static ArrayList<TimeZone> getTimeZoneList(){

        ArrayList<Integer> offsetValues = new ArrayList<>();				// track raw offsets already taken
        ArrayList<String> timezoneNames = new ArrayList<>();			// track display names already taken
        String[] timeZoneAvailableIDs = TimeZone.getAvailableIDs();	// array of all valid TimeZone id values
        ArrayList<TimeZone> timeZones = new ArrayList<>();				// collected zones, sorted below
        for (String id : timeZoneAvailableIDs) {
            TimeZone timeZone = TimeZone.getTimeZone(id);
            if (!timezoneNames.contains(timeZone.getDisplayName()) && !offsetValues.contains(timeZone.getRawOffset())) {
                offsetValues.add(timeZone.getRawOffset());
                timezoneNames.add(timeZone.getDisplayName());
                timeZones.add(timeZone);
            }
        }
        Collections.sort(timeZones, new Comparator<TimeZone>() {
            public int compare(TimeZone tz1, TimeZone tz2) {
                return tz1.getDisplayName().compareTo(tz2.getDisplayName());
            }
        });
        return timeZones;
    }


    /** Retrieves the ArrayList of TimeZones, sorted by display name, and returns String array of same. */
    public static String[] getNameList() {

        ArrayList<TimeZone> timeZones = getTimeZoneList();
        String[] nameList = new String[timeZones.size()];

        for (int i=0; i<timeZones.size(); i++) {
            nameList[i] = timeZones.get(i).getDisplayName();
        }

        return nameList;
    }

    /** Returns the offset for the current TimeZone, in hours. */
    public static double getOffsetForTimeZone() {
        TimeZone currentTimeZone = TimeZone.getDefault();
        double currentOffsetMillis = currentTimeZone.getOffset((new Date()).getTime());
        return currentOffsetMillis / OFFSET_MULTIPLIER;
    }

    /** Returns the TimeZone having the provided offset, given in hours. */
    public static TimeZone getTimeZoneForOffset(double offset) {

        if (Constants.DEBUG) {
            Log.d("TimeZoneUtil", "Finding TimeZone for offset: " + offset);
        }

        double adjustedOffset = offset*OFFSET_MULTIPLIER;				// convert from hours to milliseconds
        ArrayList<TimeZone> timeZones = TimeZoneUtil.getTimeZoneList();// get the ArrayList of name-sorted TimeZones, for matching
        String[] offsetTimeZoneIDs = TimeZone.getAvailableIDs((int)adjustedOffset);	// get matching IDs for this offset, then to TimeZones
        TimeZone matchingTimeZone = TimeZone.getDefault();				// use default, in case nothing matches
        for (String id : offsetTimeZoneIDs) {
            TimeZone timeZone = TimeZone.getTimeZone(id);
            if (timeZones.contains(timeZone)) {
                matchingTimeZone = timeZone;
                break;
            }
        }

        return matchingTimeZone;
    }

    public static String getTimeString(int totalMilliseconds) {

        if (Constants.DEBUG) {
            Log.d("TimeZoneUtil", "Creating TimeString from: " + totalMilliseconds);
        }

        // milliseconds offset by the timezone
        int localMillis = totalMilliseconds  + TimeZone.getDefault().getOffset((new Date()).getTime());

        // wrap into a single day if offset is too big or too small
        if (localMillis < 0)
            localMillis += MILLIS_PER_DAY;
        if ( localMillis > (MILLIS_PER_DAY - 1))
            localMillis -= MILLIS_PER_DAY;

        if (Constants.DEBUG) {
            Log.d("TimeZoneUtil", "Creating TimeString after offset from: " + localMillis);
        }

        // convert to time components
        int hours = localMillis / MILLIS_PER_HOUR;
        int minutes = (Math.abs(localMillis) % MILLIS_PER_HOUR) / MILLIS_PER_MINUTE;
        // if hours are negative, then go forward 24 hours
        if (hours < 0)
            hours += 24;
        // adjust from 24 (military) hours to 12 (a.m./p.m.) hours
        String amPm = "am";
        if (hours >= 12) {
            if (hours > 12)
                hours -= 12;
            amPm = "pm";
        }
        // use '12' instead of '0'
        if (hours==0)
            hours = 12;
        // add leading '0' to minutes if single digit
        String minutes_s = String.valueOf(minutes);
        if (minutes<10)
            minutes_s = "0" + minutes_s;
        // build the timeString
        StringBuilder timeStringBuilder = new StringBuilder();
        timeStringBuilder.append(String.valueOf(hours)).append(":").append(minutes_s);
        timeStringBuilder.append(amPm);

        return timeStringBuilder.toString();
    }
}
