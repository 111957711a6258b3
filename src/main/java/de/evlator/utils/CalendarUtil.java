/*
 * Converts epoch times into calendar values in the device's default time zone: a Monday-based
 * weekday index, a month index, local midnight, an HH:mm string and the day count between two
 * Calendars. Two lookup tables built in static blocks turn Calendar constants into zero-based
 * indices. mapTimeByFieldsFromLocalToRemote alone works through the shared static calendars: it
 * reads wall-clock fields in the default zone and rebuilds the same reading in the Europe/Berlin
 * zone.
 */
package de.evlator.utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtil {

    static TimeZone REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");
    static TimeZone LOCAL_TIME_ZONE = TimeZone.getDefault();

    private static Calendar REMOTE_CALENDAR1 = Calendar.getInstance(REMOTE_TIME_ZONE);
    private static Calendar REMOTE_CALENDAR2 = Calendar.getInstance(REMOTE_TIME_ZONE);
    private static Calendar REMOTE_CALENDAR_NON_MAINLOOP = Calendar.getInstance(REMOTE_TIME_ZONE);
    /**
     * These calendars are created once at class load, so LOCAL_CALENDAR keeps the default zone of
     * that moment even if the default changes later.
     */
    private static Calendar LOCAL_CALENDAR = Calendar.getInstance();

    private CalendarUtil() {
    }

    /**
     * Indexed by Calendar.DAY_OF_WEEK values, giving 0 for Monday through 6 for Sunday, with -1 in
     * every other slot. With Calendar.SUNDAY = 1 and Calendar.MONDAY = 2, slot 1 holds 6 and slot
     * 2 holds 0.
     */
    private static final int[] DAY_OF_WEEK;

    static {
        // The array is one longer than the value Helper.max gives for the seven constants, so each
        // constant can serve directly as an index.
        int max = Helper.max(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY) + 1;
        DAY_OF_WEEK = new int[max];
        for (int i = 0; i < max; i++) {
            DAY_OF_WEEK[i] = -1;
        }
        DAY_OF_WEEK[Calendar.MONDAY] = 0;
        DAY_OF_WEEK[Calendar.TUESDAY] = 1;
        DAY_OF_WEEK[Calendar.WEDNESDAY] = 2;
        DAY_OF_WEEK[Calendar.THURSDAY] = 3;
        DAY_OF_WEEK[Calendar.FRIDAY] = 4;
        DAY_OF_WEEK[Calendar.SATURDAY] = 5;
        DAY_OF_WEEK[Calendar.SUNDAY] = 6;
    }

    /**
     * Indexed by Calendar.MONTH values. Since Calendar.JANUARY is 0 and the months run in order to
     * 11, each slot holds its own index, but results still go through the table rather than
     * relying on those values.
     */
    private static final int[] MONTH;

    static {
        int max = Helper.max(Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL, Calendar.MAY, Calendar.JUNE,
                Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER, Calendar.OCTOBER, Calendar.NOVEMBER, Calendar.DECEMBER) + 1;
        MONTH = new int[max];
        for (int i = 0; i < max; i++) {
            MONTH[i] = -1;
        }
        MONTH[Calendar.JANUARY] = 0;
        MONTH[Calendar.FEBRUARY] = 1;
        MONTH[Calendar.MARCH] = 2;
        MONTH[Calendar.APRIL] = 3;
        MONTH[Calendar.MAY] = 4;
        MONTH[Calendar.JUNE] = 5;
        MONTH[Calendar.JULY] = 6;
        MONTH[Calendar.AUGUST] = 7;
        MONTH[Calendar.SEPTEMBER] = 8;
        MONTH[Calendar.OCTOBER] = 9;
        MONTH[Calendar.NOVEMBER] = 10;
        MONTH[Calendar.DECEMBER] = 11;
    }

    /**
     * The weekday is read in the default time zone, so the same instant can give different results
     * on devices in different zones.
     */
    public static int getDayOfWeekStartingMonday(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);

        return DAY_OF_WEEK[c.get(Calendar.DAY_OF_WEEK)];
    }

    public static int getMonth(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);

        return MONTH[c.get(Calendar.MONTH)];
    }

    /**
     * Counts day boundaries from d1 to d2 using only YEAR and DAY_OF_YEAR, so times of day are
     * ignored, and the result is negative when d2 falls in an earlier day. Each Calendar is read
     * in its own time zone.
     */
    public static int daysDiff(final Calendar d1, final Calendar d2) {
        if (d1.get(Calendar.YEAR) > d2.get(Calendar.YEAR)) {
            return -daysDiff(d2, d1);
        } else if (d1.get(Calendar.YEAR) != d2.get(Calendar.YEAR)) {
            // Across years this adds the days left in d1's year, the days of every year between
            // and d2's day of year. For 31 Dec 2023 (day 365 of 365) to 1 Jan 2024 it gives
            // 365 - 365 + 1 = 1.
            final Calendar year = (Calendar) d1.clone();
            int days = d1.getActualMaximum(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR) +
                    d2.get(Calendar.DAY_OF_YEAR);
            // Adds the full length of each year strictly between the two, so leap years count as
            // 366. For example, day 60 of a 365-day year to day 60 two years later, with a 366-day
            // year between, gives 305 + 60 + 366 = 731.
            for (year.add(Calendar.YEAR, 1); year.get(Calendar.YEAR) < d2.get(Calendar.YEAR); year.add(Calendar.YEAR, 1)) {
                days += year.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            return days;
        } else {
            return d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR);
        }
    }

    /**
     * Returns local midnight, in epoch seconds, of the day that contains dayInSeconds in the
     * default time zone. The long cast before multiplying keeps inputs above about 2.1 million
     * seconds from overflowing int. The millisecond field is already zero because the input is
     * whole seconds.
     */
    public static int getStartOfDay(int dayInSeconds) {
        Calendar cRef = Calendar.getInstance();
        cRef.setTimeInMillis((long) dayInSeconds * 1000);
        cRef.set(Calendar.HOUR_OF_DAY, 0);
        cRef.clear(Calendar.MINUTE);
        cRef.clear(Calendar.SECOND);
        return (int) (cRef.getTimeInMillis() / 1000L);
    }

    /**
     * Gives the 24-hour wall-clock time in the default zone, so 9:05 local becomes "09:05".
     * Locale.ENGLISH keeps ASCII digits whatever the device locale.
     */
    public static String formatTimeToHoursAndMin(final long secondsFromEpoch) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(1000 * secondsFromEpoch);

        return String.format(Locale.ENGLISH, "%02d:%02d",
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }

    /**
     * Keeps the wall-clock reading but moves it into the Europe/Berlin zone. A time that reads
     * 12:00:00 on a UTC device becomes the instant that reads 12:00:00 in Berlin, which is one or
     * two hours earlier depending on daylight saving. Each call overwrites both shared static
     * calendars.
     */
    public static int mapTimeByFieldsFromLocalToRemote(final int time) {
        final Calendar local = LOCAL_CALENDAR;
        final Calendar remote = REMOTE_CALENDAR1;
        local.setTimeInMillis((long) time * 1000);
        // clear() drops every field left from the previous call, milliseconds included, so only
        // the six fields set below decide the result.
        remote.clear();
        remote.set(Calendar.YEAR, local.get(Calendar.YEAR));
        remote.set(Calendar.MONTH, local.get(Calendar.MONTH));
        remote.set(Calendar.DAY_OF_MONTH, local.get(Calendar.DAY_OF_MONTH));
        remote.set(Calendar.HOUR_OF_DAY, local.get(Calendar.HOUR_OF_DAY));
        remote.set(Calendar.MINUTE, local.get(Calendar.MINUTE));
        remote.set(Calendar.SECOND, local.get(Calendar.SECOND));
        return (int) (remote.getTimeInMillis() / 1000L);
    }
}
