/*
 * Carries out the Done, Snooze and Cancel actions taken on a reminder. enqueueWork copies the
 * reminder type and user name from the intent's data URI, plus its action, into a Bundle for
 * WorkHelper, naming this service and ReminderNotificationActionWorker as the runners. Both
 * onHandleIntent and the worker end in handleWork with a map under the same keys. handleWork loads
 * the reminder's settings, removes the source notification when an id is given, runs the action's
 * handler, logs analytics and engagement, and saves the settings. Snooze sets a same-day exact
 * alarm that broadcasts to RemindersReceiver and may block up to 30 seconds while Lorvivel events
 * are subscribed. Done and Cancel record the done time and cancel that alarm.
 */
package com.pridevex.mydays;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridevex.mydays.helpers.WorkHelper;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Handles reminder "Done" / "Snooze" / "Cancel" actions */
public class ReminderNotificationActionService extends IntentService {

    /**
     * The snooze alarm's intent is built with this action, and handleWork matches it as the snooze
     * case.
     */
    public static final String ACTION_REMINDER_SNOOZE = "com.pridevex.mydays.REMINDER_SNOOZE";
    private static final String TAG = "ReminderActionService";

    public ReminderNotificationActionService() {
        super("ReminderNotificationActionService");
    }

    /**
     * Intents without a data URI are dropped. No "notification" key is added, so work queued here
     * neither removes a notification nor logs the notify analytics events.
     */
    public static void enqueueWork(Context context, Intent intent) {

        Uri dataUri = intent.getData();
        if (dataUri == null) {
            return;
        }

        String reminderType = dataUri.getQueryParameter("reminder_type_name");
        String reminderUserName = dataUri.getQueryParameter("user_name");

        Bundle inputData = new Bundle();
        inputData.putString("reminder_type_name", reminderType);
        inputData.putString("user_name", reminderUserName);
        String intentAction = intent.getAction();
        // If there is no action, handleWork returns without doing anything.
        if(intentAction != null) {
            inputData.putString("ACTION", intentAction);
        }

        WorkHelper.executeWork(context.getApplicationContext(),
                ReminderNotificationActionService.class,
                ReminderNotificationActionWorker.class,
                inputData
        );
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent() called with: intent = [" + intent + "]");
        // Intents that carry no extras are ignored. All extras are copied first, and then the URI
        // and action values are written over any same-named extras.
        if(intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Map<String, Object> bundleMap = new HashMap<>();
            for(String key : extras.keySet()) {
                bundleMap.put(key, extras.get(key));
            }
            // The type and user travel in the data URI and the action in the intent's action, as
            // enqueueWork reads them.
            if (intent.getData() != null) {
                bundleMap.put("reminder_type_name", intent.getData().getQueryParameter("reminder_type_name"));
                bundleMap.put("user_name", intent.getData().getQueryParameter("user_name"));
            }
            if (intent.getAction() != null) {
                bundleMap.put("ACTION", intent.getAction());
            }
            handleWork(this.getApplicationContext(), bundleMap);
        }
    }

    /**
     * The type, the user and ACTION must all be present and non-null, or the method returns
     * without effect. The type name must match a ReminderType constant, or valueOf throws.
     */
    static void handleWork(Context context, Map<String, Object> extras) {
        if (!extras.containsKey("reminder_type_name") ||
                !extras.containsKey("user_name")) {
            return;
        }

        String reminderTypeStr = (String)extras.get("reminder_type_name");
        String userNameStr = (String)extras.get("user_name");
        int notificationId = -1;

        if (userNameStr == null || reminderTypeStr == null || !extras.containsKey("ACTION")) {
            return;
        }

        RemindersManager remindersManager = new RemindersManager(context, userNameStr);
        RemindersManager.ReminderType reminderType = RemindersManager.ReminderType.valueOf(reminderTypeStr);
        RemindersManager.ReminderSettings reminderSettings = remindersManager.getReminderSettings(reminderType);

        // A "notification" key marks a notification as the source. Its value must be an Integer
        // for the cast to succeed, and that id is cancelled.
        boolean isFromNotification = extras.containsKey("notification");
        if (isFromNotification) {
            if(extras.containsKey("notification")) {
                notificationId = (Integer) extras.get("notification");
            }
            NotificationManagerCompat.from(context).cancel(notificationId);
        }

        String actionType = (String)extras.get("ACTION");
        // An action that matches no case changes nothing, but the settings are still saved
        // afterwards.
        switch (actionType) {
            case "com.pridevex.mydays.NOTIFICATION_CANCEL":
                handleReminderCanceled(context, userNameStr, reminderSettings);
                if (isFromNotification) {
                    Analytics.logEvent(context, getEventNameForAnalytics("reminder_cancel_notify", reminderTypeStr));
                }

                // Unlike the snooze case, this CLOSE engagement fires whether or not the action
                // came from a notification.
                switch (reminderTypeStr) {
                    case "DailyPill":
                        LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(),
                                8,
                                EngagementFeatureAction.CLOSE);
                        break;
                    case "Period":
                        LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(),
                                9,
                                EngagementFeatureAction.CLOSE);
                        break;
                    case "Ovulation":
                        LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(),
                                10,
                                EngagementFeatureAction.CLOSE);
                        break;
                }
                break;

            case ACTION_REMINDER_SNOOZE:
                handleReminderSnoozed(context, userNameStr, reminderSettings);
                if (isFromNotification) {
                    Analytics.logEvent(context, getEventNameForAnalytics("reminder_snooze_notify", reminderTypeStr));
                    switch (reminderTypeStr) {
                        case "DailyPill":
                            LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(),
                                    8,
                                    EngagementFeatureAction.SNOOZE);
                            break;
                        case "Period":
                            LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(),
                                    9,
                                    EngagementFeatureAction.SNOOZE);
                            break;
                        case "Ovulation":
                            LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(),
                                    10,
                                    EngagementFeatureAction.SNOOZE);
                            break;
                    }
                }
                break;
            case "com.pridevex.mydays.REMINDER_DONE":
                handleReminderMarkedAsDone(context, userNameStr, reminderSettings);
                if (isFromNotification) {
                    Analytics.logEvent(context, getEventNameForAnalytics("reminder_done_notify", reminderTypeStr));
                }
                break;
        }

        // Saves the timestamps that the chosen handler set on reminderSettings.
        remindersManager.setReminderSettings(reminderSettings);
    }

    /**
     * Snooze has two triggers: a one-shot alarm after getSnoozeMaxTimeMinutes, and Lorvivel snooze
     * events subscribed below when Lorvivel is connected.
     */
    private static void handleReminderSnoozed(Context context, String userName, RemindersManager.ReminderSettings reminderSettings) {
        // The snooze time is recorded whether or not an alarm gets scheduled below.
        reminderSettings.setReminderSnoozeTimestamp(System.currentTimeMillis());
        PendingIntent pendingIntent =
                getSnoozedReminderPendingIntent(context, userName, reminderSettings.getReminderType());
        // The cast to long happens before multiplying. Example: a 15-minute snooze requested at
        // 10:00 fires at 10:15. The same snooze requested at 23:50 would fire at 00:05 the next
        // day, so no alarm is set.
        long triggerTimestamp = System.currentTimeMillis()+ (long) reminderSettings.getSnoozeMaxTimeMinutes() * 60 * 1000;
        Calendar now = Calendar.getInstance();
        Calendar triggerDate = Calendar.getInstance();
        triggerDate.setTimeInMillis(triggerTimestamp);

        // The time-based snooze alarm is only set when it still falls on the current day
        if(DateUtils.isSameDay(now, triggerDate)) {
            AlarmManager alarmsManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // setExactAndAllowWhileIdle exists from API 23 and can fire while the device is idle.
            // Older versions use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Exact alarm
                alarmsManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimestamp, pendingIntent);
            }
            else{
                alarmsManager.setExact(AlarmManager.RTC_WAKEUP, triggerTimestamp, pendingIntent);
            }
        }

        if (LorvivelConnection.getInstance().isConnected(context)) {

            // The lock object and the one-element flag array let the callbacks signal this thread.
            // Because the flag is checked under the lock, a callback that arrives before the wait
            // starts does not leave this thread blocked for the full timeout.
            final Object waitForSubscription = new Object();
            final boolean[] subscriptionDone = {false};

            LorvivelConnection.getInstance().getSubscriptions(new GetSubscriptionsCallbacks() {
                @Override
                public void onSuccess(List<AppSubscription> list) {
                    // Events already in the existing subscriptions are removed from the list, and
                    // only the remaining ones are subscribed. The results of the subscribe calls
                    // are not examined.
                    List<String> eventNames = reminderSettings.getSnoozeEvents();
                    for (AppSubscription appSubscription : list) {
                        eventNames.remove(appSubscription.eventName);
                    }

                    for (String eventName : eventNames) {
                        Log.d(TAG, "Subscribing to Lorvivel event ["+eventName+"]");
                        LorvivelConnection.getInstance().subscribeToEvent(eventName, new SubscriptionRequestCallbacks() {
                            @Override
                            public void onSuccess(String s, Bundle bundle, String s1) {
                            }

                            @Override
                            public void onFailure(String s, Bundle bundle, int i) {
                            }
                        });
                    }
                    synchronized (waitForSubscription) {
                        subscriptionDone[0] = true;
                        waitForSubscription.notifyAll();
                    }
                }

                @Override
                public void onFailure(Bundle bundle, int i) {
                    synchronized (waitForSubscription) {
                        subscriptionDone[0] = true;
                        waitForSubscription.notifyAll();
                    }
                }
            });
            // Block until the subscription callback arrives or the timeout passes
            synchronized (waitForSubscription) {
                try {
                    if (!subscriptionDone[0]) {
                        // The wait lasts at most 30000 ms. If the thread is interrupted, the stack
                        // trace is logged and the method returns.
                        waitForSubscription.wait(30000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else{
            Log.w(TAG, "handleReminderSnoozed: Can't get Lorvivel event subscriptions. Lorvivel is not connected. Only using time snooze");
        }
    }

    /**
     * Request code 0, together with an intent built the same way for a given user and type, lets
     * the cancel in the Done and Cancel handlers match the PendingIntent the alarm was set with.
     * From API 31 a mutability flag is required.
     */
    private static PendingIntent getSnoozedReminderPendingIntent(Context context, String userName, RemindersManager.ReminderType reminderType) {
        Intent snoozedReminderIntent = RemindersService.getReminderIntent(context, ACTION_REMINDER_SNOOZE, reminderType, userName);
        snoozedReminderIntent.setClass(context, RemindersReceiver.class);
        int requestCode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, snoozedReminderIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, requestCode, snoozedReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * For the daily pill reminder, a row keyed by today's date plus " !tp!" is created if none
     * exists, and the calendar is told to refresh. For every type, the done time is then recorded
     * and the snooze alarm is cancelled.
     */
    private static void handleReminderMarkedAsDone(Context context, String userName, RemindersManager.ReminderSettings reminderSettings) {
        if (reminderSettings.getReminderType() == RemindersManager.ReminderType.DailyPill) {
            Calendar today = Calendar.getInstance();
            DBHelper helper = new DBHelper(context, userName);

            Cursor some = null;
            int cnt = 0;
            try {
                String dtPref = "" + today.get(Calendar.YEAR) + '-'
                        + preZeros(today.get(Calendar.MONTH) + 1, 2)
                        + '-' + preZeros(today.get(Calendar.DAY_OF_MONTH), 2) + " !tp!";
                // The pattern contains no wildcard, so it matches only rows whose startp equals
                // today's key.
                some = helper.SearchRows("startp LIKE '" + dtPref + "'");
                cnt = some.getCount();
            } catch (Exception ex) {
                Log.e("MyDays", ex.toString());
            } finally {
                if (some != null) {
                    some.close();
                }
            }

            // Record today's pill entry only if none exists yet
            if (cnt == 0) {
                helper.createRow("" + today.get(Calendar.YEAR) + '-' + preZeros(today.get(Calendar.MONTH) + 1, 2)
                        + '-' + preZeros(today.get(Calendar.DAY_OF_MONTH), 2) + " !tp!", "", "", "");
            }

            Intent intent = new Intent("com.pridevex.mydays.REFRESH_CALENDAR");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        reminderSettings.setReminderDoneTimestamp(System.currentTimeMillis());

        AlarmManager alarmsManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if(alarmsManager != null) {
            alarmsManager.cancel(getSnoozedReminderPendingIntent(context, userName, reminderSettings.getReminderType()));
        }
    }

    /**
     * Cancelling is handled like Done, minus the pill row: the done time is stamped and any
     * pending snooze alarm is removed.
     */
    private static void handleReminderCanceled(Context context, String userName, RemindersManager.ReminderSettings reminderSettings) {
        reminderSettings.setReminderDoneTimestamp(System.currentTimeMillis());

        AlarmManager alarmsManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmsManager.cancel(getSnoozedReminderPendingIntent(context, userName, reminderSettings.getReminderType()));
    }

    /**
     * Prepends twelve zeros and keeps the last dig characters. preZeros(7, 2) gives "07", while
     * preZeros(123, 2) gives "23" because longer values are cut.
     */
    static String preZeros(int val, int dig) {
        String res = ("000000000000" + val);
        return res.substring(res.length() - dig);
    }

    /**
     * For example, ("reminder_snooze_notify", "Ovulation") gives
     * "reminder_snooze_notify_ovulation".
     */
    private static String getEventNameForAnalytics(String eventPrefix, String toAppend) {
        return eventPrefix + "_" + toAppend.toLowerCase();
    }
}
