package com.pridevex.mydays;

import java.util.Calendar;

/**
 * Date helpers of the app.
 */
public class DateUtils {

    /**
     * Whether both calendars fall on the same calendar day (same year and same day of the year),
     * whatever their time of day.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
}
