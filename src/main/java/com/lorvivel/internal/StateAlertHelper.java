/*
 * Turns state-alert extras into a notification about a missing permission or a disabled sensor.
 * scheduleStateAlert passes the extras to StateAlertJob through JobScheduler on Android O and
 * later, and to StateAlertService on older versions; handleStateAlert then shows or cancels the
 * notification. A "permission_handled" flag in SecurePreferences holds back new alerts while one
 * is pending. The alert type decides whether the info extra is a String (permission) or an int
 * (sensor), and every step reads it the same way.
 */
package com.lorvivel.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.StateAlertJob;
import com.lorvivel.android.service.StateAlertService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.dashboard.activity.TransparentPermissionActivity;
import com.lorvivel.standalonesdk.R;

public class StateAlertHelper {

    public static void scheduleStateAlert(Context context, Bundle extras) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context appContext = context.getApplicationContext();
            JobScheduler jobScheduler = (JobScheduler) appContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

            if (jobScheduler != null) {
                ComponentName componentName = new ComponentName(appContext,
                        StateAlertJob.class);

                // The job id is fixed, so scheduling again replaces a pending job with the same
                // id. A zero override deadline with no network requirement lets the job run as
                // soon as possible.
                JobInfo.Builder builder = new JobInfo.Builder(802160649, componentName);
                builder.setOverrideDeadline(0);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);

                // PersistableBundle takes only these three keys. Any other extras are dropped on
                // this path, while the pre-O path passes all extras on.
                PersistableBundle persistableBundle = new PersistableBundle();
                int stateAlertType = extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT");
                // A missing type reads as 0.
                persistableBundle.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT"));

                // The info extra must be copied with the type it was stored as; reading it with
                // the other type would lose it.
                if (isPermissionAlert(stateAlertType)) {
                    persistableBundle.putString("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", extras.getString("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO"));
                } else {
                    persistableBundle.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO"));
                }

                persistableBundle.putBoolean("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", extras.getBoolean("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION"));
                builder.setExtras(persistableBundle);

                jobScheduler.schedule(builder.build());
            }
        } else {
            Context appContext = context.getApplicationContext();
            Intent stateAlertScheduledService = new Intent(appContext, StateAlertService.class);
            stateAlertScheduledService.putExtras(extras);
            appContext.startService(stateAlertScheduledService);
        }
    }

    public static void handleStateAlert(Context context, Bundle extras) {
        // A missing type defaults to None, which ends handling here.
        int stateAlertType = extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.None.ordinal());
        if (stateAlertType == Consts.LorvivelStateAlert.None.ordinal()) {
            return;
        }

        final int id; // Used as the notification id
        // Permission alerts hash the info string, so each permission name gets its own
        // notification id. Sensor alerts use the int info, or -1 if it is absent. A permission
        // alert without an info string throws NullPointerException.
        if (isPermissionAlert(stateAlertType)) {
            id = extras.getString("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO").hashCode();
        } else {
            id = extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1);
        }

        boolean removeNotification = extras.getBoolean("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false);
        if (removeNotification) {
            // A removal request cancels the notification with this id and lets the next alert show.
            NotificationManagerCompat.from(context).cancel(id);
            SecurePreferences.getInstance(context).prefs.edit().putBoolean("permission_handled", true).apply();
            return;
        }

        // The flag defaults to true. Once it is set to false below, later alerts return early until
        // TransparentPermissionActivity, the screen the alert opens, has the user's answer, or a
        // removal request comes.
        if (!SecurePreferences.getInstance(context).prefs.getBoolean("permission_handled", true)) {
            return;
        }

        // The flag is cleared before the notification is built, so a later failure in this method
        // still blocks further alerts.
        SecurePreferences.getInstance(context).prefs.edit().putBoolean("permission_handled", false).apply();

        String content;
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        if (isPermissionAlert(stateAlertType)) {
            content = context.getResources().getString(R.string.permissions_notification_content, appName);
        } else {
            // Looks up the sensor name by the int id and puts it, with the app label, into the
            // text.
            content = context.getString(R.string.sensors_notification_content, appName, SensorsManager.getInstance().getSensorName(id));
        }

        final String title;
        if (isPermissionAlert(stateAlertType)) {
            title = context.getString(R.string.permissions_notification_title);
        } else {
            title = context.getString(R.string.sensors_notification_title);
        }

        String channelName;
        if (isPermissionAlert(stateAlertType)) {
            channelName = context.getString(R.string.permissions_notification_channel_name);
        } else {
            channelName = context.getString(R.string.sensors_notification_channel_name);
        }

        // The channel is named and identified by channelName. Tapping the alert opens
        // TransparentPermissionActivity with the alert's type and info, where the user grants the
        // permission or turns the sensor on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Runs on every alert; creating a channel with an id that already exists does not
                // add a second one.
                notificationManager.createNotificationChannel(new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        Intent alertIntent = new Intent(context, TransparentPermissionActivity.class);
        alertIntent.putExtras(extras);
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using id as the request code keeps a separate PendingIntent for each alert. Before S,
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, alertIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Notifying with an existing id replaces that notification; setAutoCancel removes it when
        // tapped.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Only the Permission ordinal counts here; every other non-None type is handled as a sensor
     * alert.
     */
    public static boolean isPermissionAlert(int stateAlertType) {
        return stateAlertType == Consts.LorvivelStateAlert.Permission.ordinal();
    }

}
