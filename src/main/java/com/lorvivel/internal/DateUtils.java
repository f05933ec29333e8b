package com.lorvivel.internal;

import android.content.Context;
import android.os.SystemClock;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * A new formatter per call uses the default locale and time zone. An invalid pattern throws
     * IllegalArgumentException.
     */
    public static String formatTime(long arrivalTime, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(arrivalTime);
        SimpleDateFormat timeFormat = new SimpleDateFormat(format);
        return timeFormat.format(calendar.getTime());
    }

    private static SimpleDateFormat dateFormatTime = new SimpleDateFormat("HH:mm", Locale.US);
    private static SimpleDateFormat dateFormatDate = new SimpleDateFormat("MM/dd/yy");
    public static String DATE_TIME_FORMAT = "MMddyyyy HH:mm:ss";

    private static Date dateTime = new Date();

    /**
     * DATE_TIME_FORMAT is public and non-final, so reassigning it changes this output everywhere.
     */
    public static String formatDateTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
        return format.format(calendar.getTime());
    }

    /**
     * "Today" is taken from LorvivelTimeStampUtil, not the system clock. The range runs from 00:00:01
     * to 23:59:59 in the default time zone, and milliseconds are left as they were.
     */
    public static boolean isTimestampToday(Context context, long timestampInMS) {
        long timestamp = LorvivelTimeStampUtil.getInstance().getTime(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);

        if (timestampInMS >= calendar.getTimeInMillis()) {
            long time = LorvivelTimeStampUtil.getInstance().getTime(context);
            Calendar calendarLessThenDay = Calendar.getInstance();
            calendarLessThenDay.setTimeInMillis(time);
            calendarLessThenDay.set(Calendar.HOUR_OF_DAY, 23);
            calendarLessThenDay.set(Calendar.MINUTE, 59);
            calendarLessThenDay.set(Calendar.SECOND, 59);
            return timestampInMS <= calendarLessThenDay.getTimeInMillis();
        }
        return false;
    }

    /**
     * Converts an elapsedRealtime-based nanosecond value to wall-clock millis. Example: nanos
     * 5,000,000,000 (5000 ms) with uptime 8000 ms gives an offset of -3000, so the result is now
     * minus 3 seconds.
     */
    public static long toWallClockMillis(long nanos) {
        long nowUptime = SystemClock.elapsedRealtime();
        long nowWall = System.currentTimeMillis();
        long offset = (nanos / 1000000L) - (nowUptime);
        return nowWall + offset;
    }
}
