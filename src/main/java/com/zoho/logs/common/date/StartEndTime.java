/*
 * Each public method first rounds down through hourStart, which sets a Calendar in the given zone
 * to the time and zeroes minute, second and millisecond. The Calendar is then moved on by changing
 * fields: to the next hour, by a number of days, or to the first of the month. The default zone is
 * read anew on every call, and results are epoch milliseconds.
 */
package com.zoho.logs.common.date;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Start times of the hour, day and month around a time, in the default zone unless the name says
 * UTC.
 */
public class StartEndTime {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private StartEndTime() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static long getHourStartTime(long timeInMillis) {
        return hourStart(timeInMillis, TimeZone.getDefault()).getTimeInMillis();
    }

    public static long getNextHourStartTime(long timeInMillis) {
        Calendar calendar = hourStart(timeInMillis, TimeZone.getDefault());
        // Calendar adds in the zone's own clock time, e.g. 14:37:12.500 becomes 14:00 and then
        // 15:00.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        return calendar.getTimeInMillis();
    }

    public static long getHourStartTimeInMillisUTC(long timeInMillis) {
        return hourStart(timeInMillis, UTC).getTimeInMillis();
    }

    /**
     * Midnight, in the default zone, of the day the given number of days before today.
     */
    public static long getDayStartTimeGivenDaysBefore(int days) {
        Calendar calendar = hourStart(System.currentTimeMillis(), TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // days 0 gives today's midnight and 1 gives yesterday's; a negative value moves forward
        // instead.
        calendar.add(Calendar.DATE, -days);
        return calendar.getTimeInMillis();
    }

    public static long getMonthStartTime(long timeInMillis) {
        Calendar calendar = hourStart(timeInMillis, TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // The hour is zeroed first because hourStart keeps it, e.g. 14:37 on the 20th gives 00:00
        // on the 1st.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    private static Calendar hourStart(long timeInMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
