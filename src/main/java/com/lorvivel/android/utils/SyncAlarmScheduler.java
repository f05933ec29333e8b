package com.lorvivel.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.SecurePreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class SyncAlarmScheduler {


    /**
     * Schedules a one-shot activation broadcast to LorvivelReceiver one minute after the time
     * reported by LorvivelTimeStampUtil.
     */
    public static void scheduleActivationAlarm(Context context) {

        Intent actIntent = new Intent("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED");
        actIntent.setComponent(new ComponentName(context, LorvivelReceiver.class));

        final PendingIntent actPendingIntent;

        // From API 31, a PendingIntent must declare FLAG_MUTABLE or FLAG_IMMUTABLE, or creating it
        // throws.
        if (Build.VERSION.SDK_INT >= 31) {
            actPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, actIntent, PendingIntent.FLAG_MUTABLE);


        } else {
            actPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.RTC_WAKEUP, LorvivelTimeStampUtil.getInstance().getTime(context) + DateUtils.MINUTE_IN_MILLIS, actPendingIntent);

    }


    /**
     * The same request code 0 is used as for the activation alarm. The different action keeps the
     * two PendingIntents separate.
     */
    public static void scheduleSyncAlarm(Context context) {

        Intent syncIntent = new Intent("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION");
        syncIntent.setComponent(new ComponentName(context, LorvivelReceiver.class));

        final PendingIntent syncPendingIntent;

        if (Build.VERSION.SDK_INT >= 31) {
            syncPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, syncIntent, PendingIntent.FLAG_MUTABLE);

        } else {
            syncPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        boolean isLoggedIn = SecurePreferences.getInstance(context).isLoggedIn();
        if (isLoggedIn) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, LorvivelTimeStampUtil.getInstance().getTime(context) + DateUtils.MINUTE_IN_MILLIS, syncPendingIntent);
        } else {
            // Cancel matches on an equal intent (same action and component), so the intent built
            // above finds a sync alarm set earlier.
            alarmManager.cancel(syncPendingIntent);
        }
    }

    /**
     * Compares the first 6 bytes with the ASCII text "SQLite". A file shorter than 6 bytes leaves
     * zero bytes in the header and returns false. Open and read errors are rethrown wrapped in
     * Exception.
     */
    public static boolean isSqliteFile(String fileName) throws Exception {
        boolean result = false;

        // get the first 6 bytes of the db file
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(fileName));
            final byte[] header = new byte[6];
            fis.read(header, 0, 6);

            // compare with the standard sqlite file header
            final String sqlLiteIdString = "SQLite";

            result = Arrays.equals(header, sqlLiteIdString.getBytes());
        } catch (FileNotFoundException fne) {
            throw new Exception(fne);
        } catch (IOException io) {
            throw new Exception(io);
        } finally {
            // Closing is best effort, and a failure to close is ignored so it cannot hide the
            // result.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ignored) {
            }
        }

        return result;
    }

}
