/*
 * Formats the current device time as text and compares day strings. Each call builds its own
 * SimpleDateFormat in Locale.US, so digits stay ASCII whatever the device language and no
 * formatter state is shared between threads. The two pairs of getters return the same values under
 * different names.
 */
package com.lorletor.waiter.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Device-local dates as sortable text: "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss".
 */
public class UtilDate {

    private final static String DATE_FORMAT = "yyyy-MM-dd";
    private final static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getDate() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    public static String getTime() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    public static String getCurrentDateTime() {
        return getTime();
    }

    public static String getCurrentDate() {
        return getDate();
    }

    /**
     * Compares two "yyyy-MM-dd" dates by day: above 0 when the first is later. When either can't
     * be read the first counts as later, so an unreadable expiry date is expired.
     */
    public static int compareDates(String first, String second) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        Date firstDate = parse(format, first);
        Date secondDate = parse(format, second);

        if (firstDate == null || secondDate == null) return 1;
        return firstDate.compareTo(secondDate);
    }

    private static Date parse(SimpleDateFormat format, String text) {
        if (text == null) return null;

        try {
            // DateFormat.parse(String) stops at the end of the date pattern, so a "yyyy-MM-dd
            // HH:mm:ss" string compares by its day part too. The trim first drops surrounding
            // spaces.
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Day of the week, 1 for Monday to 7 for Sunday.
     */
    public static int getDayCode() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7, so Monday 2 becomes 1, Saturday 7 becomes
        // 6, and Sunday is moved to 7.
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }
}
