/*
 * Schedules and cancels reminder alarms and keeps event subscriptions in sync with the stored
 * reminder settings of one user or all users. onStartCommand posts each start intent to a
 * ServiceHandler on a background HandlerThread, which calls performBackgroundTask. That method
 * runs handleUserReminders for the chosen users, then reports reminder user properties to
 * Analytics and stops the service. handleUserReminders cancels and re-arms exact time alarms whose
 * PendingIntents are keyed by reminder type and a URI carrying the user name. It then calls
 * subscribeLorvivelEvents, which compares the wanted event names with the current subscriptions
 * and subscribes or unsubscribes to match.
 */
package com.pridevex.mydays;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RemindersService extends Service {

    private static final String TAG = "RemindersService";

    /**
     * Id of the ongoing notification passed to startForeground; Android rejects an id of zero
     * there.
     */
    private static final int FOREGROUND_ID = 1932;

    /**
     * Action of every alarm broadcast built here, so cancel and reschedule address the same
     * PendingIntent.
     */
    public final static String ACTION_REMINDER_BY_TIME = "com.pridevex.mydays.REMINDER_BY_TIME";
    /**
     * Extra key read by performBackgroundTask to limit work to one type; it is also the query
     * parameter name in the reminder URI.
     */
    public final static String KEY_REMINDER_TYPE_NAME = "reminder_type_name";
    /**
     * Extra key that limits work to one user, and the second query parameter of the reminder URI.
     */
    public final static String KEY_USER_NAME = "user_name";
    public final static String SCHEME_MY_DAYS_REMINDER = "mydaysreminder";
    public static final String ACTION = "ACTION";

    /**
     * SharedPreferences file that holds the SUBSCRIBE_SUCCESSFUL flag written by
     * subscribeLorvivelEvents.
     */
    public static final String LORVIVEL_PREFS = "Lorvivel_Prefs";
    public static final String SUBSCRIBE_SUCCESSFUL = "subscribe_successful";

    /**
     * Created in onCreate and bound to the background looper; onStartCommand and onDestroy depend
     * on it existing.
     */
    protected ServiceHandler mServiceHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // The service only does work through start commands.
        throw new UnsupportedOperationException("Service Bind is unsupported");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 the service becomes a foreground service before any work is queued. The
        // notification is built by getForegroundNotification.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForeground(FOREGROUND_ID, getForegroundNotification());
        }

        // Background-priority thread, so database reads and alarm scheduling stay off the main
        // thread.
        HandlerThread thread = new HandlerThread("BaseService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages that are already due finish before the looper stops.
        mServiceHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Runs on the handler thread for one start intent. A null intent, or one without a user extra,
     * means every user is handled.
     */
    protected void performBackgroundTask(Intent intent) {

        String userTypeName = null;
        String reminderTypeName = null;

        if (intent != null) {
            userTypeName = intent.getStringExtra(KEY_USER_NAME);
            reminderTypeName = intent.getStringExtra(KEY_REMINDER_TYPE_NAME);
        }

        // A user extra limits the work to that user. The type filter is passed through in both
        // branches, and null means all types.
        if (userTypeName != null) {
            handleUserReminders(userTypeName, reminderTypeName);
        }
        else {
            // Each row of listTables2 is read by its "name" column as a user name. If that column
            // is missing (index -1), the loop ends at once and no user is handled.
            DBHelper dbHelper = new DBHelper(this, "Default_User");

            Cursor cursor = null;
            try
            {
                cursor = dbHelper.listTables2();
                if (cursor != null) {
                    final int columnIndex = cursor.getColumnIndex("name");
                    while (columnIndex != -1 && cursor.moveToNext()) {
                        String userName = cursor.getString(columnIndex);
                        handleUserReminders(userName, reminderTypeName);
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Runs after scheduling whether or not it failed, and stopSelf then ends the service once
        // this intent is done.
        setRemindersUserPropertiesForAnalytics();
        stopForeground(true);
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start id and intent travel in the Message. START_NOT_STICKY means the system does
        // not restart the service with a null intent after killing it.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        return Service.START_NOT_STICKY;
    }

    /**
     * Scans the active reminders of all users and publishes nine user properties. There are six
     * booleans: time-triggered versus any other trigger, for each of pill, period and ovulation.
     * There are also three detail strings built by setReminderDetailsUserProperty.
     */
    private void setRemindersUserPropertiesForAnalytics() {

        boolean timePillReminder = false;
        boolean lorvivelPillReminder = false;
        boolean timePeriodReminder = false;
        boolean lorvivelPeriodReminder = false;
        boolean timeOvulateReminder = false;
        boolean lorvivelOvulateReminder = false;

        // A detail string stays null when no active reminder of its type exists, and that null is
        // what Analytics receives.
        String pillReminderDetails = null;
        String periodReminderDetails = null;
        String ovulateReminderDetails = null;

        try {
            DBHelper dbHelper = new DBHelper(this, "Default_User");
            Cursor cursor = dbHelper.listTables2();
            if (cursor != null) {
                final int columnIndex = cursor.getColumnIndex("name");
                while (columnIndex != -1 && cursor.moveToNext()) {
                    String userName = cursor.getString(columnIndex);
                    RemindersManager remindersManager1 = new RemindersManager(this, userName);
                    ArrayList<RemindersManager.ReminderSettings> list1 = remindersManager1.getUserReminderSettings();
                    for (RemindersManager.ReminderSettings item : list1) {
                        if (item.isActive()) {
                            switch (item.getReminderType()) {
                                case DailyPill:
                                    // Any trigger type other than Time counts as the lorvivel
                                    // variant, including the intelligent trigger types.
                                    if (item.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.Time) {
                                        timePillReminder = true;
                                    } else {
                                        lorvivelPillReminder = true;
                                    }
                                    // Pill details leave out the days-before and repeat fields,
                                    // while period and ovulation details include them.
                                    pillReminderDetails = setReminderDetailsUserProperty(pillReminderDetails, false, item);
                                    break;
                                case Period:
                                    if (item.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.Time) {
                                        timePeriodReminder = true;
                                    } else {
                                        lorvivelPeriodReminder = true;
                                    }
                                    periodReminderDetails = setReminderDetailsUserProperty(periodReminderDetails, true, item);
                                    break;
                                case Ovulation:
                                    if (item.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.Time) {
                                        timeOvulateReminder = true;
                                    } else {
                                        lorvivelOvulateReminder = true;
                                    }
                                    ovulateReminderDetails = setReminderDetailsUserProperty(ovulateReminderDetails, true, item);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                cursor.close();
            }
            Analytics.setUserProperty(this, "time_pill_reminder", Boolean.toString(timePillReminder));
            Analytics.setUserProperty(this, "lorvivel_pill_reminder", Boolean.toString(lorvivelPillReminder));
            Analytics.setUserProperty(this, "time_period_reminder", Boolean.toString(timePeriodReminder));
            Analytics.setUserProperty(this, "lorvivel_period_reminder", Boolean.toString(lorvivelPeriodReminder));
            Analytics.setUserProperty(this, "time_ovulate_reminder", Boolean.toString(timeOvulateReminder));
            Analytics.setUserProperty(this, "lorvivel_ovulate_reminder", Boolean.toString(lorvivelOvulateReminder));

            Analytics.setUserProperty(this, "pill_reminder_details", pillReminderDetails);
            Analytics.setUserProperty(this, "period_reminder_details", periodReminderDetails);
            Analytics.setUserProperty(this, "ovulate_reminder_details", ovulateReminderDetails);
        }
        catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one encoded entry to details, with ";" between entries. A Time trigger at 8:05 gives
     * "T08:05". With addDetails, daysBefore 2 and repeating, it gives "T08:05,2,1". A second entry
     * for an event named E, with daysBefore 0 and not repeating, makes "T08:05,2,1;NE,0,0".
     */
    private String setReminderDetailsUserProperty(String details, boolean addDetails, RemindersManager.ReminderSettings item) {
        if (details != null) {
            details += ";";
        }
        else {
            details = "";
        }

        if (item.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.Time) {
            RemindersManager.ReminderTriggerTime reminderTrigger = (RemindersManager.ReminderTriggerTime)item.getReminderTrigger();
            // The "00" pattern pads to two digits, so hour 7 and minute 5 become "07" and "05".
            DecimalFormat df = new DecimalFormat("00");
            details +=  "T" + df.format(reminderTrigger.getHour()) + ":" + df.format(reminderTrigger.getMinute());
        }
        else if (item.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.LorvivelEvent) {
            RemindersManager.ReminderTriggerLorvivelEvent reminderTrigger = (RemindersManager.ReminderTriggerLorvivelEvent)item.getReminderTrigger();
            String eventName = reminderTrigger.getLorvivelEventName();
            details +=  "N" + eventName;
        }
        else if (item.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.IntelligentTime) {
            RemindersManager.ReminderTriggerIntelligentTime reminderTrigger = (RemindersManager.ReminderTriggerIntelligentTime)item.getReminderTrigger();
            DecimalFormat df = new DecimalFormat("00");
            details +=  "IT" + df.format(reminderTrigger.getHour()) + ":" + df.format(reminderTrigger.getMinute());
            // Intelligent triggers never get the days-before and repeat suffix, whatever the
            // caller passed.
            addDetails = false;
        }
        else if (item.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.IntelligentDaysBefore) {
            // Here the days-before value is the entry itself, so daysBefore 3 gives "ID03".
            details += "ID" + new DecimalFormat("00").format(item.getDaysBefore());
            addDetails = false;
        }

        // For a trigger type not matched above, only the separator and this optional suffix are
        // added.
        if (addDetails) {
            details += "," + item.getDaysBefore() + "," + (item.isRepeating() ? "1" : "0");
        }

        return details;
    }

    /**
     * Rebuilds alarms for one user. Each reminder that passes the type filter has its alarm
     * cancelled first. Only active reminders with a Time trigger are scheduled again, so other
     * trigger types and inactive reminders are left with no alarm.
     */
    private void handleUserReminders(String userName, String reminderTypeName) {
        Log.d(TAG, "handleUserReminders() called with: userName = [" + userName + "], reminderTypeName = [" + reminderTypeName + "]");
        RemindersManager remindersManager = new RemindersManager(this, userName);
        ArrayList<RemindersManager.ReminderSettings> list = remindersManager.getUserReminderSettings();
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        for (RemindersManager.ReminderSettings item : list) {
            // A null type name matches every reminder. Otherwise it must equal the enum name
            // exactly, such as "DailyPill".
            if (reminderTypeName == null || item.getReminderType().name().equals(reminderTypeName)) {
                // The same action, type and user always give an equal PendingIntent. That is why
                // the cancel below removes the alarm set on an earlier run.
                PendingIntent pendingIntent = getReminderPendingIntent(ACTION_REMINDER_BY_TIME, item.getReminderType(), userName);

                // Drop any previously scheduled alarm before scheduling again
                alarmManager.cancel(pendingIntent);
                Log.d(TAG, "Canceled TIME reminder for : userName = [" + userName + "], reminderTypeName = [" + item.getReminderType().name() + "]");

                if (item.isActive()) {
                    if (item.getReminderTrigger() instanceof RemindersManager.ReminderTriggerTime) {
                        // Always a future wall-clock time for a Time trigger. See getReminderTime.
                        long timeToTrigger = getReminderTime(item);
                        Log.d(TAG, "Scheduled TIME reminder for : userName = [" + userName + "], reminderTypeName = [" + item.getReminderType().name() + "], time = [" + timeToTrigger + "}");

                        // From API 23 the allow-while-idle variant lets the exact alarm fire
                        // during Doze. Older versions use setExact.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToTrigger, pendingIntent);
                        } else {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeToTrigger, pendingIntent);
                        }
                    }
                }
            }
        }

        // Runs once per handled user. The subscription sync itself covers every user each time.
        subscribeLorvivelEvents(this.getApplicationContext());
    }

    public static void subscribeLorvivelEvents(final Context context) {
        // Gathers distinct event names over every user's active reminders: LorvivelEvent triggers,
        // the initial events of IntelligentDaysBefore triggers, and the snooze events of snoozed
        // items. Duplicates are skipped so each event is subscribed at most once.
        final ArrayList<String> lorvivelEventsToSubscribe = new ArrayList<>();

        DBHelper dbHelper = new DBHelper(context, "Default_User");

        Cursor cursor = null;
        try
        {
            cursor = dbHelper.listTables2();
            if (cursor != null) {
                final int columnIndex = cursor.getColumnIndex("name");
                while (columnIndex != -1 && cursor.moveToNext()) {
                    String userName = cursor.getString(columnIndex);
                    RemindersManager remindersManager = new RemindersManager(context, userName);
                    ArrayList<RemindersManager.ReminderSettings> list = remindersManager.getUserReminderSettings();
                    for (RemindersManager.ReminderSettings item : list) {
                        if (item.isActive()) {
                            if (item.getReminderTrigger() instanceof RemindersManager.ReminderTriggerLorvivelEvent) {
                                String eventName = ((RemindersManager.ReminderTriggerLorvivelEvent)item.getReminderTrigger()).getLorvivelEventName();
                                if(!lorvivelEventsToSubscribe.contains(eventName)) {
                                    lorvivelEventsToSubscribe.add(eventName);
                                }
                            }
                            else if (item.getReminderTrigger() instanceof RemindersManager.ReminderTriggerIntelligentDaysBefore) {
                                ArrayList<String> eventsList = item.getInitialEvents();
                                for (String eventName : eventsList) {
                                    if (!lorvivelEventsToSubscribe.contains(eventName)) {
                                        lorvivelEventsToSubscribe.add(eventName);
                                    }
                                }
                            }
                            if (item.isSnoozed()) {
                                ArrayList<String> eventsList = item.getSnoozeEvents();
                                for (String eventName : eventsList) {
                                    if (!lorvivelEventsToSubscribe.contains(eventName)) {
                                        lorvivelEventsToSubscribe.add(eventName);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The subscription diff runs only while connected. Otherwise the success flag is cleared
        // so later code can see that the sync did not happen.
        if (LorvivelConnection.getInstance().isConnected(context)) {
            LorvivelConnection.getInstance().getSubscriptions(new GetSubscriptionsCallbacks() {
                @Override
                public void onSuccess(List<AppSubscription> subscribedEvents) {
                    // Example: wanted [A, B] and subscribed [B, C]. B is already subscribed and is
                    // dropped from the wanted list, C goes to the unsubscribe list, and only A is
                    // subscribed below.
                    ArrayList<String> eventsToUnSubscribe = new ArrayList<>();

                    if (subscribedEvents != null) {
                        for (AppSubscription subscribedEvent : subscribedEvents) {
                            if (lorvivelEventsToSubscribe.contains(subscribedEvent.eventName)) {
                                // Removing a matched name here leaves only the events that still
                                // need a subscribe request.
                                lorvivelEventsToSubscribe.remove(subscribedEvent.eventName);
                            } else {
                                eventsToUnSubscribe.add(subscribedEvent.eventName);
                            }
                        }
                    }

                    // Events in this list stay subscribed even when no reminder needs them.
                    ArrayList<String> ctaLorvivelMoments = LorvivelCTAManager.getCTALorvivelMoments();
                    for (String eventName : eventsToUnSubscribe) {
                        Log.d(TAG, "Unsubscribing from Lorvivel event [" + eventName + "]");
                        if (!ctaLorvivelMoments.contains(eventName)) {
                            LorvivelConnection.getInstance().unsubscribeFromEvent(eventName, new SubscriptionRequestCallbacks() {
                                @Override
                                public void onSuccess(String eventName, Bundle bundle, String s) {
                                    Log.i("LorvivelConnection", "UNSUBSCRIBED :" + eventName);
                                }

                                @Override
                                public void onFailure(String eventName, Bundle bundle, int errorCode) {
                                    // ignored; subscriptions are synced again on the next run
                                }
                            });
                        }
                    }
                    for (String eventName : lorvivelEventsToSubscribe) {
                        Log.d(TAG, "Subscribing to Lorvivel event [" + eventName + "]");
                        LorvivelConnection.getInstance().subscribeToEvent(eventName, new SubscriptionRequestCallbacks() {
                            @Override
                            public void onSuccess(String eventName, Bundle bundle, String s) {
                                // The flag becomes true when any single subscribe request
                                // succeeds. If nothing new needs subscribing, the flag keeps its
                                // earlier value.
                                context.getSharedPreferences(LORVIVEL_PREFS, MODE_PRIVATE).edit().putBoolean(SUBSCRIBE_SUCCESSFUL, true).apply();
                            }

                            @Override
                            public void onFailure(String eventName, Bundle bundle, int errorCode) {
                                // ignored; subscriptions are synced again on the next run
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Bundle bundle, int errorCode) {
                    // Listing current subscriptions failed, so no subscribe or unsubscribe request
                    // is sent and the flag is set to false.
                    context.getSharedPreferences(LORVIVEL_PREFS, MODE_PRIVATE).edit().putBoolean(SUBSCRIBE_SUCCESSFUL, false).apply();
                }
            });
        }
        else {
            Log.w(TAG, "handleUserReminders: Can't get Lorvivel event subscriptions. Lorvivel is not connected");
            context.getSharedPreferences(LORVIVEL_PREFS, MODE_PRIVATE).edit().putBoolean(SUBSCRIBE_SUCCESSFUL, false).apply();
        }
    }

    /**
     * Next wall-clock time for a Time trigger at the given hour and minute, with seconds and
     * milliseconds set to zero. At 21:30 a trigger of 08:15 is already past today, so one day is
     * added and it fires tomorrow at 08:15. At 07:00 it fires today.
     */
    private long getReminderTime(RemindersManager.ReminderSettings item) {
        RemindersManager.ReminderTrigger reminderTrigger = item.getReminderTrigger();
        if (reminderTrigger instanceof RemindersManager.ReminderTriggerTime) {
            RemindersManager.ReminderTriggerTime localReminderTrigger = (RemindersManager.ReminderTriggerTime)reminderTrigger;
            int hour = localReminderTrigger.getHour();
            int minute = localReminderTrigger.getMinute();
            Calendar currentTime = Calendar.getInstance();
            Calendar triggerTime = Calendar.getInstance();
            triggerTime.set(Calendar.HOUR_OF_DAY, hour);
            triggerTime.set(Calendar.MINUTE, minute);
            triggerTime.set(Calendar.SECOND, 0);
            triggerTime.set(Calendar.MILLISECOND, 0);

            // before is strict, and the current time keeps its seconds. So a trigger for the
            // current minute, checked at 08:15:20, moves to the next day.
            if (triggerTime.before(currentTime)) {
                triggerTime.add(Calendar.DATE, 1);
            }

            return triggerTime.getTimeInMillis();
        }
        else {
            // Other trigger types have no clock time. handleUserReminders only calls this for Time
            // triggers.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Broadcast to RemindersReceiver for one reminder type and user. The request code depends only
     * on the type, but the URI includes the user name, so each user still gets a separate
     * PendingIntent.
     */
    private PendingIntent getReminderPendingIntent(String action, RemindersManager.ReminderType reminderType, String userName) {

        Intent intent = getReminderIntent(this, action, reminderType, userName);
        intent.setComponent(new ComponentName(this, RemindersReceiver.class));

        int requestCode = reminderType.name().hashCode();

        // API 31 and later require a mutability flag. Older versions use FLAG_UPDATE_CURRENT,
        // which replaces the extras of an existing matching PendingIntent.
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Public so other code can build an intent with the same action and URI as the ones scheduled
     * here.
     */
    public static Intent getReminderIntent(Context context, String action, RemindersManager.ReminderType reminderType, String userName) {
        Uri uri = getReminderUri(context, reminderType, userName);
        return new Intent(action, uri);
    }

    private static Uri getReminderUri(Context context, RemindersManager.ReminderType reminderType, String userName) {
        return new Uri.Builder()
                .scheme(SCHEME_MY_DAYS_REMINDER)
                .authority(context.getPackageName())
                .appendQueryParameter(KEY_REMINDER_TYPE_NAME, reminderType.name())
                .appendQueryParameter(KEY_USER_NAME, userName)
                .build();
    }

    private Notification getForegroundNotification() {
        String applicationName;
        String packageName = getPackageName();

        PackageManager packageManager = getPackageManager();
        // Tapping the notification opens the app's launch activity in a new, cleared task. With no
        // launch intent, no notification is built.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else {
            return null;
        }

        applicationName = "MyDays";
        String contentText = String.format("%s is ON", applicationName);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= 31) {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The builder and the channel below use the same id, so the notification is posted to this
        // low-importance channel.
        String channelId = "MyDays Running channel";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.mydays)
                .setGroupSummary(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setGroup("foreground_service")
                .setShowWhen(false)
                .setContentIntent(contentIntent);

        // Creating a channel that already exists does not add a duplicate. This runs only from
        // onCreate on API 26 and later, where NotificationChannel exists.
        NotificationChannel channel = new NotificationChannel(channelId, "MyDays", NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        // InboxStyle summary text shows "MyDays is ON" in the notification.
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setSummaryText(contentText);
        builder.setStyle(style);

        return builder.build();
    }

    /**
     * Bound to the background looper, so start intents are handled one at a time in the order they
     * arrive.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            performBackgroundTask((Intent)msg.obj);
        }
    }
}
