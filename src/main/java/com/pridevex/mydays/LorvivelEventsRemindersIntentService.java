/*
 * Runs reminder checks for a named app event. The event name arrives either as an intent extra on
 * this service's background thread or through the static handleEventName, which the WorkManager
 * worker also calls. handleEventName lists the database tables and treats each table name as a
 * user. handleUserReminders then loads that user's reminder settings and shows a notification for
 * every setting the event matches. Nothing is returned, and failures are only logged.
 */
package com.pridevex.mydays;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

/**
 * An {@link IntentService} subclass for handling Lorvivel Events in the background.
 * @see IntentService
 */

public class LorvivelEventsRemindersIntentService extends IntentService {

    private static final String TAG = "LorvivelEventsService";

    //region Actions and Parameters Constants
    public static final String EXTRA_EVENT_NAME = "event_name";
    //endregion


    public LorvivelEventsRemindersIntentService() {
        // The string passed to the IntentService constructor names its worker thread.
        super("LorvivelEventsRemindersIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "onHandleIntent() called with: intent = [" + intent + "]");
        // Null when the extra is absent, in which case handleEventName does nothing.
        String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);

        handleEventName(this, eventName);

    }

    public static void handleEventName(Context context, String eventName) {

        if (eventName != null) {

            // Opened with the default user only to list tables; each returned table name is then
            // handled as a separate user.
            DBHelper db = new DBHelper(context, "Default_User");

            Cursor c = null;

            int tableNameIndex;

            try {
                c = db.listTables2();

                // Need to go over tables
                if (c != null) {
                    // getColumnIndex returns -1 when the cursor has no name column, and the loop
                    // condition then stops before any row is read.
                    tableNameIndex = c.getColumnIndex("name");

                    while (tableNameIndex != -1 && c.moveToNext())
                    {
                        // Each one of the users will receive the event separately.
                        handleUserReminders(context, c.getString(tableNameIndex), eventName);
                    }
                }

            } catch (final Exception e) {
                // An exception for one user ends the loop, so users after it in the cursor are not
                // processed for this event.
                Log.e("MyDays", e.toString());
            } finally {
                // Closed in finally so the cursor is released on both the normal path and the
                // exception path.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    private static void handleUserReminders(Context context, String userName, String eventName) {

        Log.i(TAG, "Handling event for user: " + "userName = [" + userName + "], eventName = [" + eventName + "]");

        // A new RemindersManager is created for each user, scoped to that user's table name.
        RemindersManager remindersManager = new RemindersManager(context, userName);

        ArrayList<RemindersManager.ReminderSettings> reminderSettings = remindersManager.getUserReminderSettings();

        // Branch order matters. A Lorvivel event trigger matches on its own event name whether or not
        // it is snoozed. Otherwise a snoozed reminder matches only its snooze events. Only an
        // unsnoozed intelligent days-before reminder matches its initial events.
        for(RemindersManager.ReminderSettings reminderSetting : reminderSettings)
        {
            if (reminderSetting.getReminderTrigger() instanceof RemindersManager.ReminderTriggerLorvivelEvent)
            {
                if (((RemindersManager.ReminderTriggerLorvivelEvent) reminderSetting.getReminderTrigger()).getLorvivelEventName().equals(eventName))
                {
                    // A match on the event name is not enough: shouldShowNotificationNow has the
                    // final say, and the reminder type's enum name selects which notification to
                    // show.
                    if (reminderSetting.shouldShowNotificationNow(context, eventName))
                    {
                        remindersManager.showReminderNotification(context, reminderSetting.getReminderType().name(), userName);
                    }
                }
            }
            else if (reminderSetting.isSnoozed())
            {
                if (reminderSetting.getSnoozeEvents().contains(eventName))
                {
                    if (reminderSetting.shouldShowNotificationNow(context, eventName))
                    {
                        remindersManager.showReminderNotification(context, reminderSetting.getReminderType().name(), userName);
                    }
                }
            }
            else if (reminderSetting.getReminderTrigger() instanceof RemindersManager.ReminderTriggerIntelligentDaysBefore)
            {
                if (reminderSetting.getInitialEvents().contains(eventName))
                {
                    if (reminderSetting.shouldShowNotificationNow(context, eventName))
                    {
                        remindersManager.showReminderNotification(context, reminderSetting.getReminderType().name(), userName);
                    }
                }
            }
        }
    }

}
