/*
 * Schedules token refresh and upgrade work through AlarmManager and services, keeping the
 * application context in a SoftReference; every method does nothing once it is cleared. Refresh is
 * an inexact repeating alarm that fires RefreshTokenIS through a PendingIntent that
 * buildPendingIntent recreates identically. That lets isRefreshScheduled and cancelRefresh find it
 * with FLAG_NO_CREATE. The interval is saved under "KEY_PERIODIC_INTERVAL" so restoreSchedule can
 * re-arm the alarm for a logged-in user. An upgrade starts UpgradeTokenIS at once or after fifteen
 * minutes.
 */
package com.lorvivel.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.credential.executors.is.RefreshTokenIS;
import com.lorvivel.core.credential.executors.is.UpgradeTokenIS;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.lang.ref.SoftReference;

public class TokenAlarmScheduler extends TokenManager {

    public SoftReference<Context> contextRef;

    public TokenAlarmScheduler(Context context) {
        // Keeping the application context rather than the caller's avoids holding on to a
        // short-lived component.
        contextRef = new SoftReference<>(context.getApplicationContext());
    }

    @Override
    public boolean isUpgradeScheduled() {
        return UpgradeTokenIS.upgrading;
    }

    @Override
    public void scheduleRefresh(long expiryTime) {
        Context context = contextRef.get();

        if (context != null) {
            final long millis = LorvivelTimeStampUtil.getInstance().getTime(context);
            // expiryTime is in seconds and the clock in milliseconds. Example: expiry 1,000,000 s
            // with now at 999,400,000 ms gives 600,000 ms, so the first run is ten minutes out and
            // repeats about every ten minutes. An expiry at or before now yields zero or a
            // negative value, which is still used and stored.
            final long interval = (expiryTime * 1000) - millis;

            scheduleAlarm(context, interval);

            final SecurePreferences prefs = SecurePreferences.getInstance(context);
            // The saved value is relative, so restoreSchedule counts the same interval from the
            // moment it runs.
            prefs.prefs.edit().putLong("KEY_PERIODIC_INTERVAL", interval).apply();
        }
    }

    @Override
    public void scheduleUpgrade() {
        Context context = contextRef.get();

        if (context != null) {
            // The service is started directly only outside the Oreo-with-target-26 case; there it
            // only logs an error.
            if (!DeviceUtils.isOreoAndTargetSdk26(context)) {
                Intent syncIntent = new Intent(context, UpgradeTokenIS.class);
                context.startService(syncIntent);
            } else {
                final Logger.Category cat = Logger.Category.CREDENTIALS;
                final String causer = "IntentTokenService";
                final String method = "upgradeToken()";
                final String message = "Cannot be used on Android 8 - please use JobTokenService";
                Logger.log(context, Logger.Level.ERROR, cat, Logger.Type.DEFAULT, causer, method, message);
            }
        }
    }

    @Override
    public void restoreSchedule() {
        Context context = contextRef.get();

        if (context != null) {
            final SecurePreferences prefs = SecurePreferences.getInstance(context);

            if (prefs.isLoggedIn()) {
                long scheduledIn = prefs.prefs.getLong("KEY_PERIODIC_INTERVAL", 0);
                // Zero means no interval was saved, so nothing is armed.
                if (scheduledIn != 0) {
                    scheduleAlarm(context, scheduledIn);
                }
            }
        }
    }

    @Override
    public void scheduleUpgradeDelayed() {
        Context context = contextRef.get();

        if (context != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (am != null) {
                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // This uses request code 0 and UpgradeTokenIS, which makes it a different
                    // PendingIntent from the refresh one. cancelRefresh therefore leaves this
                    // alarm in place.
                    pendingIntent = PendingIntent.getService(context, 0,
                            new Intent(context, UpgradeTokenIS.class), PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getService(context, 0,
                            new Intent(context, UpgradeTokenIS.class), PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Fifteen minutes, or 900,000 ms.
                int delay = 1000 * 60 * 15;

                final long now =
                        LorvivelTimeStampUtil.getInstance().getTime(context);
                // RTC counts wall-clock time from LorvivelTimeStampUtil and does not wake the
                // device, unlike the refresh alarm, which uses ELAPSED_REALTIME_WAKEUP.
                am.set(AlarmManager.RTC, now + delay, pendingIntent);
            }
        }
    }

    @Override
    public void cancelRefresh() {
        Context context = contextRef.get();

        if (context != null) {
            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null) {
                // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so there is
                // nothing to cancel.
                PendingIntent pendingIntent = buildPendingIntent(context, PendingIntent.FLAG_NO_CREATE
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                    // The PendingIntent itself is cancelled as well, so isRefreshScheduled reports false
                    // afterwards.
                    pendingIntent.cancel();
                }
            }
        }
    }

    @Override
    public boolean isRefreshScheduled() {
        Context context = contextRef.get();

        // A live matching PendingIntent is taken to mean a refresh is scheduled.
        return context != null && buildPendingIntent(context, PendingIntent.FLAG_NO_CREATE
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)) != null;
    }

    public final void scheduleAlarm(Context context, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {

            // Both branches set the same alarm and differ only in the PendingIntent flag. Because
            // the intent and request code match, a later call replaces the earlier alarm instead
            // of adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmManager.setInexactRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + interval,
                        interval,
                        buildPendingIntent(context, PendingIntent.FLAG_MUTABLE));
            } else {
                alarmManager.setInexactRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + interval,
                        interval,
                        buildPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    /**
     * Intent target and request code 18223 must stay identical for scheduleAlarm,
     * isRefreshScheduled and cancelRefresh. Changing either one would make the lookups miss the
     * live alarm.
     */
    public final PendingIntent buildPendingIntent(Context context, int flag) {
        final Intent intent = new Intent(context, RefreshTokenIS.class);
        final int requestCode = 18223;

        return PendingIntent.getService(context, requestCode, intent, flag);
    }
}
