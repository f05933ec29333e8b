package com.pridevex.mydays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Receiver that shows a reminder notification when due and reschedules the reminder.
 */
public class RemindersReceiver extends BroadcastReceiver {

    private static final String TAG = "RemindersReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() called with: " + "context = [" + context + "], intent = [" + intent + "]");

        // Time alarms and snoozes are handled the same way.
        if ("com.pridevex.mydays.REMINDER_BY_TIME".equals(intent.getAction()) ||
                "com.pridevex.mydays.REMINDER_SNOOZE".equals(intent.getAction())) {

            // get the user's reminder type needed to be updated from the intent (Daily pill, Period or Ovulation)
            Uri data = intent.getData();
            // Requires intent data carrying both query parameters. A missing or unknown
            // reminder_type_name makes valueOf throw.
            String reminderTypeName = data.getQueryParameter("reminder_type_name");
            String userName = data.getQueryParameter("user_name");
            RemindersManager remindersManager = new RemindersManager(context, userName);
            RemindersManager.ReminderSettings reminderSettings = remindersManager.getReminderSettings(RemindersManager.ReminderType.valueOf(reminderTypeName));
            // The notification is gated by the reminder's own rules, but rescheduling below
            // happens either way, so the alarm chain continues.
            if (reminderSettings.shouldShowNotificationNow(context, null)) {
                remindersManager.showReminderNotification(context, reminderTypeName, userName);
            }
            // Re-schedule for the next occurrence time
            remindersManager.scheduleReminder(context, userName, reminderTypeName);
        }
    }
}
