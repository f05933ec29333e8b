/*
 * Stores each user's reminder settings for the daily pill, period and ovulation reminders in a
 * per-user SharedPreferences file, decides whether a reminder is due, and posts its notification.
 * The constructor opens that file and, once per file, copies the older alarm settings kept by
 * DBHelper into it. getReminderSettings and setReminderSettings convert between the stored keys
 * and the inner ReminderSettings object, whose trigger is saved as JSON written by the
 * ReminderTrigger subclasses and rebuilt through ReminderTrigger.create. showReminderNotification
 * reads one user's settings, builds a notification whose pending intents lead to
 * ReminderNotificationActionService, a dismiss receiver or an activity, and then writes back the
 * shown, snooze and done timestamps that shouldShowNotificationNow and isSnoozed read at the next
 * check.
 */
package com.pridevex.mydays;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one user: the preferences handle and the user name are fixed by the
 * constructor, and every ReminderSettings it creates reads that user name through the enclosing
 * instance.
 */
public class RemindersManager {
    private static final String TAG = "RemindersManager";

    /**
     * Per-reminder key suffixes; the full key is the type prefix from
     * getReminderTypePreferencesPrefix followed by one of these, so "period_" plus "days_before"
     * gives "period_days_before".
     */
    private static final String PREF_NAME_IS_ACTIVE = "is_active";
    private static final String PREF_NAME_IS_REPEATING = "is_repeating";
    private static final String PREF_NAME_DAYS_BEFORE = "days_before";
    private static final String PREF_NAME_REMINDER_TRIGGER = "reminder_trigger";
    private static final String PREF_NAME_LAST_SHOWN_NOTIFICATION_TIMESTAMP = "last_shown_notification_timestamp";
    private static final String PREF_NAME_SHOULD_SHOW_REMINDER_HOOK = "should_show_reminder_hook";
    private static final String PREF_NAME_REMINDER_DONE_TIMESTAMP = "reminder_done_timestamp";
    private static final String PREF_NAME_REMINDER_SNOOZE_TIMESTAMP = "reminder_snooze_timestamp";
    /**
     * Unprefixed key for the whole file; once it is true the constructor no longer reads the older
     * alarm settings.
     */
    private static final String PREF_NAME_MIGRATED_FROM_PREVIOUS_ALARMS = "migrated_from_previous_alarms";

    /**
     * Every user file is named with this prefix followed by the encoded user name from
     * getSharedPreferencesFileName.
     */
    private static final String REMINDERS_SETTINGS_NAME_PREFIX ="reminders_";

    /**
     * Actions set on intents for ReminderNotificationActionService; they tell apart the snooze,
     * done and notification-removed cases, which share one request code per notification.
     */
    public static final String ACTION_REMINDER_NOTIFICATION_CANCEL = "com.pridevex.mydays.NOTIFICATION_CANCEL";
    public static final String ACTION_REMINDER_SNOOZE = "com.pridevex.mydays.REMINDER_SNOOZE";
    public static final String ACTION_REMINDER_DONE = "com.pridevex.mydays.REMINDER_DONE";

    /**
     * Comma-separated event names; getEventsArray splits and trims them, so the space before the
     * last entry of the snooze lists never reaches the name compared in shouldShowNotificationNow.
     */
    public static final String INTELLIGENT_REMINDER_EVENTS_PERIOD = "userWokeUp,userGotUp,userArrivedHome";
    public static final String INTELLIGENT_REMINDER_EVENTS_OVULATION = "userArrivedHome";
    public static final String INTELLIGENT_REMINDER_SNOOZE_EVENTS_PERIOD ="userArrivedHome,userIsIdleAtHome,userIsIdleFor1Hour, userIsIdleFor2Hours";
    public static final String INTELLIGENT_REMINDER_SNOOZE_EVENTS_OVULATION ="userArrivedHome,userIsIdleAtHome,userIsIdleFor1Hour, userIsIdleFor2Hours";
    public static final String INTELLIGENT_REMINDER_SNOOZE_EVENTS_PILL ="userArrivedHome,userIsIdleAtHome,userIsIdleFor1Hour, userIsIdleFor2Hours";

    /**
     * Set in the constructor and used by every read and write below; it holds the keys of one user
     * only.
     */
    private SharedPreferences mRemindersSharedPrefs = null;
    private String currentUserName;

    public RemindersManager(Context context, String userName) {
        // A null or empty user name falls back to a fixed default, so the stored name and the
        // preferences file name always have a value.
        if (TextUtils.isEmpty(userName)) userName = "Default_User";
        this.currentUserName = userName;
        // The file name depends only on the user name, so two managers created for the same user
        // read and write the same file.
        mRemindersSharedPrefs = context.getSharedPreferences(getSharedPreferencesFileName(userName), Context.MODE_PRIVATE);

        // Runs after the preferences handle is assigned, because the migration reads its flag and
        // saves settings through that handle.
        migrateFromPreviousAlarmsSettings(context, userName);

    }



    /**
     * Hands the reminder type name and user name to RemindersService as extras; a null type name
     * is passed on unchanged, as clearAllReminders does.
     */
    public void scheduleReminder(Context context, String userName, String reminderTypeName) {
        Intent intent = new Intent(context, RemindersService.class);
        intent.putExtra("reminder_type_name", reminderTypeName);
        intent.putExtra("user_name", userName);
        // From Android 8.0 the service is started with startForegroundService, and the platform
        // then expects that service to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Walks every ReminderType value, including the four prediction types, marks each inactive and
     * saves it, then starts the service once for the current user with no type name.
     */
    public void clearAllReminders(Context context) {
        for (ReminderSettings settings : getUserReminderSettings()) {
            settings.setActive(false);
            setReminderSettings(settings);
        }
        scheduleReminder(context, getCurrentUserName(), null);
    }

    /**
     * Builds the same snooze intent a notification button carries, without the notification id
     * extra, and queues it as work for ReminderNotificationActionService instead of wrapping it in
     * a pending intent.
     */
    public void snoozeReminder(Context context, ReminderType type) {
        Intent intent = getReminderNotificationActionIntent(context, currentUserName, getReminderSettings(type), ACTION_REMINDER_SNOOZE);
        ReminderNotificationActionService.enqueueWork(context, intent);
    }

    /**
     * Same path as snoozeReminder, with the done action.
     */
    public void reminderDone(Context context, ReminderType type) {
        Intent intent = getReminderNotificationActionIntent(context, currentUserName, getReminderSettings(type), ACTION_REMINDER_DONE);
        ReminderNotificationActionService.enqueueWork(context, intent);
    }

    /**
     * Runs only while the migrated flag in this user's file is still false.
     */
    private void migrateFromPreviousAlarmsSettings(Context context, String userName) {
        if (!mRemindersSharedPrefs.getBoolean(PREF_NAME_MIGRATED_FROM_PREVIOUS_ALARMS, false)) {
            // Initialize from previous alarms settings
            try {
                // DBHelper is opened for this user; each value it returns is a string in the older
                // format noted beside the read.
                DBHelper db = new DBHelper(context, userName);
                Log.d(TAG, "migrateFromPreviousAlarmsSettings: userName = [" +userName+ "]");

                String alarmTimeStr = db.GetAlarmTime(); // h:m
                Log.d(TAG, "migrateFromPreviousAlarmsSettings: alarmTime = [" +alarmTimeStr+ "]");

                // The shared alarm time "h:m" becomes one Time trigger reused by all three
                // reminders; for "8:30" that is hour 8, minute 30.
                String[] alarmTimeParts = alarmTimeStr.split(":");
                int hour = Integer.parseInt(alarmTimeParts[0]);
                int minute = Integer.parseInt(alarmTimeParts[1]);
                ReminderTriggerTime timeTrigger = new ReminderTriggerTime(hour, minute);

                String pillAlarmSettings = db.GetPillAlarm(); // "0" or "1"
                String pillAlarmLastShownDate = db.GetPillAlarmDoneDate();
                Log.d(TAG, "migrateFromPreviousAlarmsSettings: pillAlarmSettings = [" +pillAlarmSettings+ "], pillAlarmLastShownDate = [" + pillAlarmLastShownDate + "]");
                // Starts from the currently stored values, or their defaults, so fields the older
                // format lacks keep those values.
                ReminderSettings pillSettings = getReminderSettings(ReminderType.DailyPill);
                pillSettings.setActive(pillAlarmSettings.equals("1"));
                pillSettings.setReminderTrigger(timeTrigger);
                pillSettings.setLastTimeNotificationShownTimestamp(migrateDateTimestamp(pillAlarmLastShownDate));
                setReminderSettings(pillSettings);

                String periodAlarmSettings = db.GetPeriodAlarm(); // "0" or "1" or "1 0 3" (<isActive> <isRepeating> <daysBefore>)
                String periodAlarmLastShownDate = db.GetPeriodAlarmDoneDate();
                Log.d(TAG, "migrateFromPreviousAlarmsSettings: periodAlarmSettings = [" +periodAlarmSettings+ "], periodAlarmLastShownDate = [" + periodAlarmLastShownDate + "]");
                ReminderSettings periodSettings = getReminderSettings(ReminderType.Period);
                // Only the first character decides activity: for "1 0 3" it is "1", so active. The
                // longer form is then split on spaces, where parts[1] "0" makes it non-repeating
                // and parts[2] "3" sets three days before.
                periodSettings.setActive(periodAlarmSettings.substring(0, 1).equals("1"));
                periodSettings.setReminderTrigger(timeTrigger);
                periodSettings.setLastTimeNotificationShownTimestamp(migrateDateTimestamp(periodAlarmLastShownDate));
                // A one-character value such as "0" or "1" leaves repeating and days-before at
                // their stored or default values.
                if (periodAlarmSettings.length() > 1) {
                    String [] parts = periodAlarmSettings.split(" ");
                    periodSettings.setRepeating(parts[1].equals("1"));
                    periodSettings.setDaysBefore(Integer.parseInt(parts[2]));
                }
                setReminderSettings(periodSettings);

                String ovulationAlarmSettings = db.GetOvulationAlarm(); // "0" or "1" or "1 0 6" (<isActive> <isRepeating> <daysBefore>)
                String ovulationAlarmLastShownDate = db.GetOvulationAlarmDoneDate();
                Log.d(TAG, "migrateFromPreviousAlarmsSettings: ovulationAlarmSettings = [" +ovulationAlarmSettings+ "], ovulationAlarmLastShownDate = [" + ovulationAlarmLastShownDate + "]");
                // Parsed the same way as the period value above; only the default days-before
                // differs, 6 here against 3.
                ReminderSettings ovulationSettings = getReminderSettings(ReminderType.Ovulation);
                ovulationSettings.setActive(ovulationAlarmSettings.substring(0, 1).equals("1"));
                ovulationSettings.setReminderTrigger(timeTrigger);
                ovulationSettings.setLastTimeNotificationShownTimestamp(migrateDateTimestamp(ovulationAlarmLastShownDate));
                if (ovulationAlarmSettings.length() > 1) {
                    String [] parts = ovulationAlarmSettings.split(" ");
                    ovulationSettings.setRepeating(parts[1].equals("1"));
                    ovulationSettings.setDaysBefore(Integer.parseInt(parts[2]));
                }
                setReminderSettings(ovulationSettings);
            } catch (Exception e) {
                Log.e(TAG, "migrateFromPreviousAlarmsSettings: Failed migrating alarms from previous settings", e);
            }

            // Set even after a failure, so migration is attempted once per preferences file;
            // commit writes synchronously, while the settings above were saved with apply.
            mRemindersSharedPrefs.edit().putBoolean(PREF_NAME_MIGRATED_FROM_PREVIOUS_ALARMS, true).commit();
        }
    }

    /**
     * Converts an old last-shown date in yyyy.MM.dd form to epoch milliseconds at local midnight
     * of that day; "0" and unparseable text both give 0, which shouldShowNotificationNow treats as
     * a day long past.
     */
    private long migrateDateTimestamp(String dateStr) {
        // Old format:
        // "0" = not shown this reminder yet
        // "yyyy.MM.dd" = last time this reminder was shown was at yyyy.MM.dd
        if (dateStr.equals("0")) return 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        try {
            return sdf.parse(dateStr).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public String getCurrentUserName() {
        return currentUserName;
    }

    /**
     * Maps a user name to a file name: its bytes are Base64-encoded on one line and '/' is
     * replaced by '_' because a file name cannot contain a slash. For "ab" the encoding is "YWI=",
     * giving "reminders_YWI=".
     */
    private String getSharedPreferencesFileName(String userName) {
        String userNameCleaned = TextUtils.isEmpty(userName) ? "Default_User" : userName;
        // Do not allow spaces and other special characters in our file name
        userNameCleaned = Base64.encodeToString(userNameCleaned.getBytes(), Base64.NO_WRAP).replace('/', '_');
        return REMINDERS_SETTINGS_NAME_PREFIX + userNameCleaned;
    }


    /**
     * Builds a new ReminderSettings from the stored keys of one type; each call returns a fresh
     * object, so changes reach storage only through setReminderSettings. On a first read it is
     * inactive and repeating, with days-before 3 for Period, 6 for Ovulation and 0 otherwise,
     * every timestamp 0 and the hook shown.
     */
    public ReminderSettings getReminderSettings(ReminderType type) {
        ReminderSettings settings = new ReminderSettings();
        String keyPrefix = getReminderTypePreferencesPrefix(type);

        settings.setActive(mRemindersSharedPrefs.getBoolean(keyPrefix + PREF_NAME_IS_ACTIVE, false));
        settings.setRepeating(mRemindersSharedPrefs.getBoolean(keyPrefix + PREF_NAME_IS_REPEATING, true));
        settings.setDaysBefore(mRemindersSharedPrefs.getInt(keyPrefix + PREF_NAME_DAYS_BEFORE, getDefaultDaysBeforeForReminderType(type)));
        settings.setLastTimeNotificationShownTimestamp(mRemindersSharedPrefs.getLong(keyPrefix + PREF_NAME_LAST_SHOWN_NOTIFICATION_TIMESTAMP, 0));
        settings.setShouldShowReminderHook(mRemindersSharedPrefs.getBoolean(keyPrefix + PREF_NAME_SHOULD_SHOW_REMINDER_HOOK, true));
        settings.setReminderDoneTimestamp(mRemindersSharedPrefs.getLong(keyPrefix + PREF_NAME_REMINDER_DONE_TIMESTAMP, 0));
        settings.setReminderSnoozeTimestamp(mRemindersSharedPrefs.getLong(keyPrefix + PREF_NAME_REMINDER_SNOOZE_TIMESTAMP, 0));

        settings.setReminderType(type);

        // The trigger is stored as the JSON text written by ReminderTrigger.toString; when the key
        // is missing, the text cannot be parsed or create matches no type, the trigger stays null.
        String triggerJsonStr = mRemindersSharedPrefs.getString(keyPrefix + PREF_NAME_REMINDER_TRIGGER, null);
        if (triggerJsonStr != null) {
            try {
                JSONObject triggerJson = new JSONObject(triggerJsonStr);
                ReminderTrigger trigger = ReminderTrigger.create(triggerJson);
                settings.setReminderTrigger(trigger);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return settings;
    }

    /**
     * Returns one settings object per ReminderType constant, in declaration order; the prediction
     * types all map to the empty key prefix, so they read the same keys.
     */
    public ArrayList<ReminderSettings> getUserReminderSettings() {
        ArrayList<ReminderSettings> list = new ArrayList<>();
        for (int i = 0; i < ReminderType.values().length; i++) {
            list.add(getReminderSettings(ReminderType.values()[i]));
        }
        return list;
    }


    /**
     * Writes every field under the type's prefix in one editor batch; apply updates the in-memory
     * map at once and writes to disk in the background.
     */
    public void setReminderSettings(ReminderSettings settings) {
        String keyPrefix = getReminderTypePreferencesPrefix(settings.getReminderType());
        SharedPreferences.Editor editor = mRemindersSharedPrefs.edit();
        editor.putBoolean(keyPrefix + PREF_NAME_IS_ACTIVE, settings.isActive());
        editor.putBoolean(keyPrefix + PREF_NAME_IS_REPEATING, settings.isRepeating());
        editor.putInt(keyPrefix + PREF_NAME_DAYS_BEFORE, settings.getDaysBefore());
        editor.putLong(keyPrefix + PREF_NAME_LAST_SHOWN_NOTIFICATION_TIMESTAMP, settings.getLastTimeNotificationShownTimestamp());
        editor.putBoolean(keyPrefix + PREF_NAME_SHOULD_SHOW_REMINDER_HOOK, settings.shouldShowReminderHook());
        editor.putLong(keyPrefix + PREF_NAME_REMINDER_DONE_TIMESTAMP, settings.getReminderDoneTimestamp());
        editor.putLong(keyPrefix + PREF_NAME_REMINDER_SNOOZE_TIMESTAMP, settings.getReminderSnoozeTimestamp());
        // A null trigger writes nothing, so a previously stored trigger JSON remains and comes
        // back on the next getReminderSettings.
        if (settings.getReminderTrigger() != null) {
            editor.putString(keyPrefix + PREF_NAME_REMINDER_TRIGGER, settings.getReminderTrigger().toString());
        }
        editor.apply();
    }

    /**
     * Only the three main types have their own prefix; every other type gets the empty string,
     * which makes its keys equal to the bare suffixes.
     */
    private String getReminderTypePreferencesPrefix(ReminderType type) {
        switch (type) {
            case DailyPill:
                return "daily_pill_";
            case Period:
                return "period_";
            case Ovulation:
                return "ovulation_";
            default:
                return "";
        }
    }

    /**
     * Localized reminder name that validation puts into its error messages; types outside the
     * three main ones get the empty string.
     */
    private String getReminderTypeName(Context context, ReminderType type) {
        switch (type) {
            case DailyPill:
                return context.getString(R.string.daily_pill_reminder_desc);
            case Period:
                return context.getString(R.string.period_reminder_desc);
            case Ovulation:
                return context.getString(R.string.ovulation_reminder_desc);
            default:
                return "";
        }
    }

    /**
     * These strings are the persisted "type" values inside stored trigger JSON, so changing one
     * leaves earlier stored triggers of that kind unmatched by create. All four constants have a
     * case, so the exception is reached only if a constant is added without one.
     */
    private static String getReminderTriggerTypeName(ReminderTriggerType type) {
        switch (type) {
            case Time:
                return "time";
            case LorvivelEvent:
                return "lorvivel";
            case IntelligentTime:
                return "intelligent_time";
            case IntelligentDaysBefore:
                return "intelligent_days_before";
        }
        throw new IllegalArgumentException("Invalid/Unknown reminder trigger type [" + type + "]");
    }

    /**
     * Default days-before used when nothing is stored; migration and getReminderSettings both fall
     * back on it.
     */
    private int getDefaultDaysBeforeForReminderType(ReminderType type) {
        switch (type) {
            case Period:
                return 3;
            case Ovulation:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * reminderTypeName must be the exact name of a ReminderType constant, because valueOf below
     * throws for anything else, and the settings come from a manager for reminderUserName rather
     * than from this instance.
     */
    public void showReminderNotification(Context context, String reminderTypeName, String reminderUserName) {
        android.util.Log.d(TAG, "show reminder notification reminderTypeName = [" +reminderTypeName+ "], reminderUserName = [" +reminderUserName+ "]");

        // Each of the three main types requests an engagement attempt with its own fixed number
        // before the notification is built; any other name skips this step.
        if (!TextUtils.isEmpty(reminderTypeName)) {
            switch (reminderTypeName) {
                case "Ovulation":
                    LorvivelEngagementWrapper.triggerEngagementAttempt(context.getApplicationContext(), 10);
                    break;
                case "Period":
                    LorvivelEngagementWrapper.triggerEngagementAttempt(context.getApplicationContext(), 9);
                    break;
                case "DailyPill":
                    LorvivelEngagementWrapper.triggerEngagementAttempt(context.getApplicationContext(), 8);
                    break;
            }
        }

        // A separate manager is needed because the notification may belong to a user other than
        // this instance's; its constructor also runs the migration check for that user.
        RemindersManager mManager = new RemindersManager(context, reminderUserName);
        ReminderSettings settings = mManager.getReminderSettings(ReminderType.valueOf(reminderTypeName));

        DBHelper db = new DBHelper(context, reminderUserName);
        // The stored language is resolved once and handed to the ReminderSettings text builders,
        // which look up localized strings by key in it.
        String dbLang = db.GetLanguage(context.getResources());
        String language = ChrisClasses.loadlanguage(dbLang, context.getResources());

        // generate notification id from the reminder type and user name (esp. for multiple users)
        String uniqueID = reminderTypeName + reminderUserName;
        // Hashing type name plus user name keeps notifications of different users and types apart,
        // while showing the same pair again replaces the earlier notification. The same id is the
        // request code of every pending intent built below.
        int alarm_id = uniqueID.hashCode();

        // With auto-cancel the notification is removed when tapped, after which the content intent
        // set below runs.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setTicker(settings.getNotificationTickerText(context, db, language, reminderUserName))
                .setContentTitle(settings.getNotificationTitle(context, db, language, reminderUserName))
                .setContentText(settings.getNotificationText(context, db, language, reminderUserName))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.mydays)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.mydays));


        // Expects a stored trigger. Intelligent triggers get snooze and done buttons and route
        // both tap and removal through reminder intents, while Time and event triggers get only a
        // tap target and a plain dismiss broadcast.
        if (settings.getReminderTrigger().getReminderTriggerType() == ReminderTriggerType.IntelligentTime ||
                settings.getReminderTrigger().getReminderTriggerType() == ReminderTriggerType.IntelligentDaysBefore) {
            // handle intelligent settings
            notificationBuilder
                    .addAction(
                            R.drawable.ic_notification_action_snooze,
                            context.getString(R.string.reminder_action_snooze),
                            getReminderNotificationActionPendingIntent(context, reminderUserName, settings, alarm_id, ACTION_REMINDER_SNOOZE));

            // done button should be labelled "close" if this is not a pill reminder
            notificationBuilder
                    .addAction(
                            settings.getReminderType() == ReminderType.DailyPill ? R.drawable.ic_notification_action_reminder_done : R.drawable.ic_notification_action_reminder_close,
                            settings.getReminderType() == ReminderType.DailyPill ? context.getString(R.string.reminder_notification_action_done_pill_reminder) : context.getString(R.string.reminder_action_dismiss),
                            getReminderNotificationActionPendingIntent(context, reminderUserName, settings, alarm_id, ACTION_REMINDER_DONE));
            // Tapping opens the date picker screen for this reminder's type and user.
            notificationBuilder
                    .setContentIntent(getIntelligentNotificationPendingIntent(context, settings, reminderUserName, alarm_id));

            // delete intent
            notificationBuilder
                    .setDeleteIntent(getReminderNotificationActionPendingIntent(context, reminderUserName, settings, alarm_id, ACTION_REMINDER_NOTIFICATION_CANCEL));
        } else {
            // Tapping opens the alarm info screen, with the user name passed as the table name.
            notificationBuilder
                    .setContentIntent(getNonIntelligentNotificationPendingIntent(context, reminderUserName, alarm_id, reminderTypeName));
            // delete intent
            notificationBuilder
                    .setDeleteIntent(getRegularNotificationDeletePIntent(context, reminderTypeName, alarm_id));
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNM != null) {
            // From Android 8.0 a notification needs a channel, so the channel is created, which
            // may be repeated with the same id, and assigned before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "My Days";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                final String NOTIFICATION_CHANNEL_ID = "MY_DAYS";
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                mNM.createNotificationChannel(mChannel);
                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }
            mNM.notify(alarm_id, notificationBuilder.build());
        }

        // Saved even when no NotificationManager was available. The new shown time makes
        // shouldShowNotificationNow treat later checks today as repeats, and clearing snooze and
        // done starts the day's cycle fresh.
        settings.setLastTimeNotificationShownTimestamp(System.currentTimeMillis());
        settings.setReminderSnoozeTimestamp(0l); // reset snooze
        settings.setReminderDoneTimestamp(0l); // reset done
        mManager.setReminderSettings(settings);
    }

    /**
     * Wraps the action intent as a service pending intent and adds the notification id extra;
     * snooze, done and cancel share one request code and differ only in the action passed to
     * getReminderIntent.
     */
    private PendingIntent getReminderNotificationActionPendingIntent(Context context, String userName, ReminderSettings settings, int alarm_id, String action) {
        Intent innerIntent = getReminderNotificationActionIntent(context, userName, settings, action);
        innerIntent.putExtra("notification", alarm_id);
        // From Android 12 a pending intent must declare its mutability, so FLAG_MUTABLE is used
        // there; older versions use FLAG_UPDATE_CURRENT so the newest extras replace those of a
        // matching existing pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, alarm_id, innerIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getService(context, alarm_id, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Delete intent for Time and event reminders: a broadcast to NotificationDismissReceiver
     * carrying the type name and a fixed action, created on the application context. Below Android
     * 12 it passes no flags, so a matching existing pending intent keeps its original extras.
     */
    private PendingIntent getRegularNotificationDeletePIntent(Context context, String reminderTypeName, int alarm_id) {
        Intent intent = new Intent(context, NotificationDismissReceiver.class);
        intent.putExtra("com.pridevex.mydays.reminderTypeName", reminderTypeName);
        intent.setAction("REGULAR_NOTIFICATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context.getApplicationContext(), alarm_id, intent, PendingIntent.FLAG_MUTABLE);
        }
        return PendingIntent.getBroadcast(context.getApplicationContext(), alarm_id, intent, 0);
    }

    /**
     * Takes the intent RemindersService.getReminderIntent builds for this action, type and user
     * and redirects it to ReminderNotificationActionService, keeping its action and extras.
     */
    private Intent getReminderNotificationActionIntent(Context context, String userName, ReminderSettings settings, String action) {
        Intent intent = RemindersService.getReminderIntent(context, action, settings.getReminderType(), userName);
        intent.setClass(context, ReminderNotificationActionService.class);
        return intent;
    }

    /**
     * db_name is the user name; underscores become spaces in the db_table extra, so "my_user" is
     * passed as "my user". The notification id is put as a string here but as an int in the
     * intelligent intents, so each reader must use the matching getter.
     */
    private PendingIntent getNonIntelligentNotificationPendingIntent(Context context, String db_name, int notificationId, String reminderTypeName) {
        Intent intent = new Intent(context, alarminfo.class);
        intent.putExtra("db_table", db_name.replace("_", " "));
        intent.putExtra("notification", notificationId + "");
        intent.putExtra("reminderTypeName", reminderTypeName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Extras come from getReminderIntent with an open-from-reminder action; NEW_TASK together with
     * CLEAR_TASK starts the date picker in a fresh task, replacing any task of the app already
     * open.
     */
    private PendingIntent getIntelligentNotificationPendingIntent(Context context, RemindersManager.ReminderSettings settings, String db_name, int notificationId) {
        Intent intent = RemindersService.getReminderIntent(context, "com.pridevex.mydays.OPEN_FROM_REMINDER", settings.getReminderType(), db_name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(context, datepicker.class);
        intent.putExtra("notification", notificationId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

    }

    /**
     * Each constant has a persisted JSON name in getReminderTriggerTypeName. The first two are
     * handled as non-intelligent by shouldShowNotificationNow, isSnoozed and
     * showReminderNotification; the last two get the snooze and done handling.
     */
    public enum ReminderTriggerType {
        Time,
        LorvivelEvent,
        IntelligentTime,
        IntelligentDaysBefore
    }

    /**
     * Only the first three have storage prefixes, notification texts and event lists; the others
     * get empty prefixes and generic texts, and the event and snooze-time methods throw for them.
     */
    public enum ReminderType {
        DailyPill,
        Period,
        Ovulation,
        PeriodPredictionTypeA,
        PeriodPredictionTypeB,
        OvulationPredictionTypeA,
        OvulationPredictionTypeB,
    }

    /**
     * Mutable result: validators start from a valid result and on failure clear isValid and set
     * the message; the connection flag starts false and only the event trigger sets it.
     */
    public static class ReminderValidationResult {
        public boolean isValid;
        public String errorMessage;
        public boolean requiresLorvivelConnection = false;
        public ReminderValidationResult(boolean isValid, String errorMessage) {
            this.isValid = isValid;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * A trigger is saved as a JSON object whose "type" field holds the name from
     * getReminderTriggerTypeName, plus the fields each subclass adds in addTriggerDetails; create
     * reverses this by reading "type" first and passing the whole object to the matching subclass.
     */
    public static abstract class ReminderTrigger {
        private ReminderTriggerType reminderTriggerType = null;

        private static final String JSON_FIELD_NAME_REMINDER_TYPE = "type";

        protected ReminderTrigger(ReminderTriggerType type) {
            this.reminderTriggerType = type;
        }

        /**
         * Sets the type by comparing the stored "type" with every trigger type name; if none
         * matches, the type stays null.
         */
        protected ReminderTrigger(JSONObject reminderTriggerJson) {
            String reminderTriggerTypeStr = reminderTriggerJson.optString(JSON_FIELD_NAME_REMINDER_TYPE, null);
            for (int i = 0; i < ReminderTriggerType.values().length; i++) {
                ReminderTriggerType tempActionType = ReminderTriggerType.values()[i];
                if (reminderTriggerTypeStr.equals(getReminderTriggerTypeName(tempActionType))) {
                    reminderTriggerType = tempActionType;
                }
            }
        }

        protected abstract void addTriggerDetails(JSONObject json) throws JSONException;

        public abstract ReminderValidationResult getValidationResult(Context context, String reminderName);

        public abstract String getDisplayString(Context context);
        public abstract String getLabelString(Context context);

        /**
         * A JSON error is printed and the partly filled object is still returned, so toString does
         * not throw for it.
         */
        public JSONObject toJson() {
            JSONObject reminderTypeJson = new JSONObject();
            try {
                reminderTypeJson.put(JSON_FIELD_NAME_REMINDER_TYPE, getReminderTriggerTypeName(reminderTriggerType));
                addTriggerDetails(reminderTypeJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return reminderTypeJson;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }


        public ReminderTriggerType getReminderTriggerType() {
            return reminderTriggerType;
        }

        public void setReminderTriggerType(ReminderTriggerType reminderTriggerType) {
            this.reminderTriggerType = reminderTriggerType;
        }

        /**
         * Dispatches on the stored "type" string to a subclass JSON constructor; a string matching
         * no type yields null, which getReminderSettings keeps as no trigger.
         */
        public static ReminderTrigger create(JSONObject reminderTriggerJson) {
            ReminderTrigger instance = null;
            String reminderTriggerTypeStr = reminderTriggerJson.optString(JSON_FIELD_NAME_REMINDER_TYPE, null);
            if (reminderTriggerTypeStr.equals(getReminderTriggerTypeName(ReminderTriggerType.LorvivelEvent))) {
                instance = new ReminderTriggerLorvivelEvent(reminderTriggerJson);
            } else if (reminderTriggerTypeStr.equals(getReminderTriggerTypeName(ReminderTriggerType.Time))) {
                instance = new ReminderTriggerTime(reminderTriggerJson);
            } else if (reminderTriggerTypeStr.equals(getReminderTriggerTypeName(ReminderTriggerType.IntelligentTime))) {
                instance = new ReminderTriggerIntelligentTime(reminderTriggerJson);
            } else if (reminderTriggerTypeStr.equals(getReminderTriggerTypeName(ReminderTriggerType.IntelligentDaysBefore))) {
                instance = new ReminderTriggerIntelligentDaysBefore(reminderTriggerJson);
            }
            return instance;
        }


    }

    /**
     * Valid only while LorvivelConnection reports a connection; otherwise requiresLorvivelConnection is
     * set on the result.
     */
    public static class ReminderTriggerLorvivelEvent extends ReminderTrigger {
        /**
         * JSON field holding the event name; a missing field reads back as a null name.
         */
        private static final String JSON_FIELD_NAME_LORVIVEL_EVENT_NAME = "lorvivel_event_name";

        private String lorvivelEventName = null;


        public ReminderTriggerLorvivelEvent(String lorvivelEventName) {
            super(ReminderTriggerType.LorvivelEvent);
            this.lorvivelEventName = lorvivelEventName;
        }

        protected ReminderTriggerLorvivelEvent(JSONObject reminderTriggerJson) {
            super(reminderTriggerJson);
            this.lorvivelEventName = reminderTriggerJson.optString(JSON_FIELD_NAME_LORVIVEL_EVENT_NAME, null);
        }

        @Override
        protected void addTriggerDetails(JSONObject json) throws JSONException {
            json.put(JSON_FIELD_NAME_LORVIVEL_EVENT_NAME, lorvivelEventName);
        }

        @Override
        public ReminderValidationResult getValidationResult(Context context, String reminderName) {
            ReminderValidationResult validationResult = new ReminderValidationResult(true, null);
            if (!LorvivelConnection.getInstance().isConnected(context)) {
                validationResult.isValid = false;
                validationResult.requiresLorvivelConnection = true;
                validationResult.errorMessage =
                        context.getString(R.string.reminder_validation_error_lorvivel_not_connected, reminderName);
            }
            return validationResult;
        }

        public String getLorvivelEventName() {
            return lorvivelEventName;
        }

        public void setLorvivelEventName(String lorvivelEventName) {
            this.lorvivelEventName = lorvivelEventName;
        }

        /**
         * The two resource arrays are parallel: the description at the index where the stored name
         * matches is returned, and a name not found is shown as stored.
         */
        @Override
        public String getDisplayString(Context context) {
            String[] lorvivelEventsDesc = context.getResources().getStringArray(R.array.lorvivel_reminder_events_desc);
            String[] lorvivelEventsName = context.getResources().getStringArray(R.array.lorvivel_reminder_events_name);
            for (int i = 0; i < lorvivelEventsName.length; i++) {
                if (lorvivelEventsName[i].equals(lorvivelEventName)) {
                    return lorvivelEventsDesc[i];
                }
            }
            return lorvivelEventName;
        }

        @Override
        public String getLabelString(Context context) {
            return context.getString(R.string.event_reminder_desc);
        }
    }

    /**
     * Fires at a fixed hour and minute; the intelligent time subclass reuses these fields and
     * their JSON form.
     */
    public static class ReminderTriggerTime extends ReminderTrigger {
        public static final int DEFAULT_REMINDER_HOUR = 7;
        public static final int DEFAULT_REMINDER_MINUTE = 0;

        private static final String JSON_FIELD_NAME_TIME_OF_DAY_HOUR = "time_of_day_hour";
        private static final String JSON_FIELD_NAME_TIME_OF_DAY_MINUTE = "time_of_day_minute";


        private int hour;
        private int minute;

        public ReminderTriggerTime(int hour, int minute) {
            super(ReminderTriggerType.Time);
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Missing fields fall back to 7:00.
         */
        protected ReminderTriggerTime(JSONObject reminderTriggerJson) {
            super(reminderTriggerJson);
            this.hour = reminderTriggerJson.optInt(JSON_FIELD_NAME_TIME_OF_DAY_HOUR, DEFAULT_REMINDER_HOUR);
            this.minute = reminderTriggerJson.optInt(JSON_FIELD_NAME_TIME_OF_DAY_MINUTE, DEFAULT_REMINDER_MINUTE);
        }

        @Override
        protected void addTriggerDetails(JSONObject json) throws JSONException {
            json.put(JSON_FIELD_NAME_TIME_OF_DAY_HOUR, hour);
            json.put(JSON_FIELD_NAME_TIME_OF_DAY_MINUTE, minute);
        }

        /**
         * Any hour and minute pass validation.
         */
        @Override
        public ReminderValidationResult getValidationResult(Context context, String reminderName) {
            ReminderValidationResult validationResult = new ReminderValidationResult(true, null);
            return validationResult;
        }

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getMinute() {
            return minute;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        /**
         * Only hour and minute are shown; the zeroed date part is not formatted.
         * DateFormat.getTimeFormat follows the device's 12 or 24 hour setting, so hour 19, minute
         * 5 appears for example as 7:05 PM or 19:05.
         */
        @Override
        public String getDisplayString(Context context) {
            Calendar timeCal = Calendar.getInstance();
            timeCal.set(0, 0, 0, hour, minute);

            return DateFormat.getTimeFormat(context).format(timeCal.getTime());
        }

        @Override
        public String getLabelString(Context context) {
            return context.getString(R.string.time_reminder_desc);
        }
    }

    /**
     * Same stored fields as the time trigger; only the type differs, and that moves notification
     * and show decisions onto the intelligent path.
     */
    public static class ReminderTriggerIntelligentTime extends ReminderTriggerTime {
        public ReminderTriggerIntelligentTime(int hour, int minute) {
            super(hour, minute);
            // The parent constructor sets Time, so the type is replaced afterwards; without this
            // the trigger would be saved and handled as a plain time trigger.
            setReminderTriggerType(ReminderTriggerType.IntelligentTime);
        }

        protected ReminderTriggerIntelligentTime(JSONObject reminderTriggerJson) {
            super(reminderTriggerJson);
            // The JSON path already matches "intelligent_time" in the parent, but setting it here
            // fixes the type for this class whatever the stored text held.
            setReminderTriggerType(ReminderTriggerType.IntelligentTime);
        }
    }

    /**
     * Carries no data of its own: its JSON is only the "type" field, it always validates, its
     * display string is empty and its label is null, so a caller showing the label must handle
     * null.
     */
    public static class ReminderTriggerIntelligentDaysBefore extends ReminderTrigger {
        public ReminderTriggerIntelligentDaysBefore() {
            super(ReminderTriggerType.IntelligentDaysBefore);
        }

        protected ReminderTriggerIntelligentDaysBefore(JSONObject reminderTriggerJson) {
            super(reminderTriggerJson);
            setReminderTriggerType(ReminderTriggerType.IntelligentDaysBefore);
        }

        @Override
        public ReminderValidationResult getValidationResult(Context context, String reminderName) {
            ReminderValidationResult validationResult = new ReminderValidationResult(true, null);
            return validationResult;
        }

        @Override
        protected void addTriggerDetails(JSONObject json) throws JSONException {

        }

        @Override
        public String getDisplayString(Context context) {
            return "";
        }

        @Override
        public String getLabelString(Context context) {
            return null;
        }
    }

    /**
     * Not static: it reaches the enclosing manager for getCurrentUserName and getReminderTypeName,
     * so instances come from a manager, as getReminderSettings does. The field defaults here
     * differ from the stored-value defaults; repeating is false here but true when read from
     * storage.
     */
    public class ReminderSettings {
        private ReminderType reminderType = null;
        private ReminderTrigger reminderTrigger = null;

        private boolean isActive = false;
        /**
         * shouldShowNotificationNow subtracts this from the predicted date to open the window, so
         * 3 starts it three days before.
         */
        private int daysBefore = 0; // negative value means x days after
        private boolean isRepeating = false;
        /**
         * Epoch milliseconds; 0 means never shown.
         */
        private long lastTimeNotificationShownTimestamp;
        private boolean shouldShowReminderHook = true;
        private long reminderDoneTimestamp;
        private long reminderSnoozeTimestamp;

        public ReminderType getReminderType() {
            return reminderType;
        }

        public void setReminderType(ReminderType reminderType) {
            this.reminderType = reminderType;
        }

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean active) {
            isActive = active;
        }

        public int getDaysBefore() {
            return daysBefore;
        }

        public void setDaysBefore(int daysBefore) {
            this.daysBefore = daysBefore;
        }

        public boolean isRepeating() {
            return isRepeating;
        }

        public void setRepeating(boolean repeating) {
            isRepeating = repeating;
        }

        public ReminderTrigger getReminderTrigger() {
            return reminderTrigger;
        }

        public void setReminderTrigger(ReminderTrigger reminderTrigger) {
            this.reminderTrigger = reminderTrigger;
        }

        public long getLastTimeNotificationShownTimestamp() {
            return lastTimeNotificationShownTimestamp;
        }

        public void setLastTimeNotificationShownTimestamp(long lastTimeNotificationShownTimestamp) {
            this.lastTimeNotificationShownTimestamp = lastTimeNotificationShownTimestamp;
        }

        public void setShouldShowReminderHook(boolean shouldShowReminderHook) {
            this.shouldShowReminderHook = shouldShowReminderHook;
        }

        public boolean shouldShowReminderHook() {
            return shouldShowReminderHook;
        }

        /**
         * Inactive reminders always pass; an active one defers to its trigger, and an active one
         * without a trigger fails with a message naming the reminder.
         */
        public ReminderValidationResult getValidationResult(Context context) {
            ReminderValidationResult result = new ReminderValidationResult(true, null);

            // We do not care about disabled reminders
            if (isActive()) {
                String reminderName = getReminderTypeName(context, getReminderType());
                if (getReminderTrigger() != null) {
                    // If reminder is active then we must make validations on the trigger
                    result = getReminderTrigger().getValidationResult(context, reminderName);
                } else {
                    result.isValid = false;
                    result.errorMessage = context.getString(R.string.reminder_validation_error_no_reminder_trigger, reminderName);
                }
            }

            return result;
        }


        /**
         * Ticker is the localized text for the type followed by the user name with underscores
         * turned into spaces; other types return the type name followed by "Ticker".
         */
        public String getNotificationTickerText(Context context, DBHelper db, String language, String currentTrackedDB) {
            switch (getReminderType()) {
                case DailyPill:
                    return ChrisClasses.GetXmlNr("notify_pillalarm", language, 0) + " " + currentTrackedDB.replace("_", " ");

                case Period:
                    return ChrisClasses.GetXmlNr("notify_periodalarm", language, 0) + " " + currentTrackedDB.replace("_", " ");

                case Ovulation:
                    return ChrisClasses.GetXmlNr("notify_ovulatalarmfor", language, 0) + " " + currentTrackedDB.replace("_", " ");
            }

            return getReminderType().name() + "Ticker"; // placeholder
        }

        /**
         * Period and Ovulation titles depend on the predicted date from CycleUtils for this user;
         * when that date is null, control leaves the switch and the type name followed by "Title"
         * is returned.
         */
        public String getNotificationTitle(Context context, DBHelper db, String language, String currentTrackedDB) {
            CycleUtils cu;
            Calendar today = Calendar.getInstance();

            switch (getReminderType()) {
                case DailyPill:
                    return ChrisClasses.GetXmlNr("notify_pillalarm", language, 0) + " " + currentTrackedDB.replace("_", " ");

                case Period:
                    cu = new CycleUtils(context, currentTrackedDB);
                    Calendar nextPeriod = cu.getNextPeriodDate();
                    if (nextPeriod != null) {

                        // This can be either today, tomorrow, or days from today.
                        if (DateUtils.isSameDay(nextPeriod, today)) {
                            return ChrisClasses.GetXmlNr("notify_ptoday", language, 0);
                        } else {
                            // TimeUnit truncates to whole days before one is added: a prediction
                            // on the next day 10 hours ahead gives 0 + 1 = 1, "tomorrow", and one
                            // 50 hours ahead gives 2 + 1 = 3 days.
                            long daysDiff = TimeUnit.DAYS.convert(nextPeriod.getTimeInMillis() - today.getTimeInMillis(), TimeUnit.MILLISECONDS) + 1;
                            if (daysDiff == 1) {
                                return ChrisClasses.GetXmlNr("notify_ptomorrow", language, 0);
                            } else {
                                return ChrisClasses.GetXmlNr("notify_pindays", language, 0) + " " + daysDiff + "" + " " + ChrisClasses.GetXmlNr("days", language, 0) + ".";

                            }
                        }
                    }
                    // A null prediction leaves the switch here.
                    break;

                case Ovulation:
                    cu = new CycleUtils(context, currentTrackedDB);
                    Calendar nextOvulation = cu.getNextOvulationDate();
                    if (nextOvulation != null) {
                        if (DateUtils.isSameDay(nextOvulation, today)) {
                            return ChrisClasses.GetXmlNr("notify_ovulattoday", language, 0);
                        } else {
                            // Counted the same way as the period title above.
                            long daysDiff = TimeUnit.DAYS.convert(nextOvulation.getTimeInMillis() - today.getTimeInMillis(), TimeUnit.MILLISECONDS) + 1;
                            if (daysDiff == 1) {
                                return ChrisClasses.GetXmlNr("notify_ovulattomorrow", language, 0);
                            } else {
                                return ChrisClasses.GetXmlNr("notify_ovulatindays", language, 0) + " " + daysDiff + " " + ChrisClasses.GetXmlNr("days", language, 0);
                            }
                        }
                    }

            }

            return getReminderType().name() + "Title"; // placeholder
        }

        public String getNotificationText(Context context, DBHelper db, String language, String currentTrackedDB) {
            switch (getReminderType()) {
                case DailyPill:
                    return ChrisClasses.GetXmlNr("notify_reminder", language, 0);

                case Period:
                    return ChrisClasses.GetXmlNr("notify_reminderfor", language, 0) + " " + currentTrackedDB.replace("_", " ");

                case Ovulation:
                    CycleUtils cu = new CycleUtils(context, currentTrackedDB);
                    Calendar nextOvulation = cu.getNextOvulationDate();
                    if (nextOvulation != null) {
                        Calendar today = Calendar.getInstance();
                        // Same day count as the titles; a count of at most 5 picks the fertile
                        // text, so ovulation 3.5 days ahead gives 3 + 1 = 4 and selects it.
                        long daysDiff = TimeUnit.DAYS.convert(nextOvulation.getTimeInMillis() - today.getTimeInMillis(), TimeUnit.MILLISECONDS) + 1;
                        String s2 = daysDiff <= 5 ? ChrisClasses.GetXmlNr("notify_fertileyes", language, 0) : ChrisClasses.GetXmlNr("notify_fertileno", language, 0);
                        return s2 + " " + ChrisClasses.GetXmlNr("notify_reminderfor", language, 0) + " " + currentTrackedDB.replace("_", " ");
                    }
            }

            return getReminderType().name() + "Text"; // placeholder
        }


        /**
         * @param context     android context
         * @param activitName the received activity name or null if no activity was received related to this event
         * @return true if the reminder should be shown to the user at the current status
         */
        public boolean shouldShowNotificationNow(Context context, String activitName) {
            // Checks run in order: inactive, then suppression of a repeat when already shown
            // today, then the date window for the type.
            if (!isActive()) {
                Log.d(TAG, getCurrentUserName() + ":shouldShowNotificationNow() ["
                        + getReminderType().name() + "] reminder is not active. don't show notification");
                return false;
            }

            // A last-shown value of 0 falls in 1970, so a reminder never shown skips the same-day
            // checks.
            Calendar lastTimeNotificationShown = Calendar.getInstance();
            lastTimeNotificationShown.setTimeInMillis(getLastTimeNotificationShownTimestamp());
            Calendar now = Calendar.getInstance();
            if (DateUtils.isSameDay(now, lastTimeNotificationShown)) {
                Log.d(TAG, getCurrentUserName() + ":shouldShowNotificationNow() Already shown [" + (getReminderType().name()) + "] notification today. Checking if need to show again");
                // Expects a trigger once shown today; Time and event reminders are shown at most
                // once per day.
                if (getReminderTrigger().getReminderTriggerType() == ReminderTriggerType.Time
                        || getReminderTrigger().getReminderTriggerType() == ReminderTriggerType.LorvivelEvent) {
                    // Non intelligent reminder, already shown abort mission
                    Log.d(TAG, getCurrentUserName() + ":shouldShowNotificationNow() NonIntelligent reminder. don't show again for same day");
                    return false;
                } else {
                    // intelligent settings and notification was already shown for today. let's do more checks

                    // first, check if done for day
                    Calendar doneCal = Calendar.getInstance();
                    doneCal.setTimeInMillis(getReminderDoneTimestamp());
                    if (DateUtils.isSameDay(now, doneCal)) {
                        Log.d(TAG, getCurrentUserName() + ":shouldShowNotificationNow() Intelligent reminder marked as done for today. don't show again for same day");
                        return false;
                    }

                    // then check if snoozed, and if so if enough time had passed since snooze
                    if (isSnoozed()) {
                        // The wait is compared in milliseconds: for Period, 40 minutes is
                        // 2,400,000 ms, so a snooze made 30 minutes ago (1,800,000 ms) still
                        // blocks the notification.
                        long diff = System.currentTimeMillis() - getReminderSnoozeTimestamp();
                        if (diff < getSnoozeMinTimeMinutes() * 60 * 1000L) {
                            Log.d(TAG, getCurrentUserName() + ":shouldShowNotificationNow() Intelligent reminder snoozed but time since snooze is too short [" + diff + "]");
                            return false;
                        }
                        // Once the wait is over, a named event must be one of the trimmed snooze
                        // events; a null event name passes.
                        if (activitName != null && !getSnoozeEvents().contains(activitName)) {
                            Log.d(TAG, getCurrentUserName() + ":shouldShowNotificationNow() Intelligent reminder snoozed but event received is not a snooze event [" + activitName + "]");
                            return false;
                        }
                    }
                }
            }

            // can show. check if the criteria is met
            Calendar reminderTriggerCal = Calendar.getInstance();
            // Predictions use the enclosing manager's user, not a parameter.
            CycleUtils cu = new CycleUtils(context, getCurrentUserName());
            switch (getReminderType()) {
                // Pill reminders have no date window; having passed the checks above, an active
                // one is always due.
                case DailyPill:
                    return isActive();
                case Period:
                    reminderTriggerCal = cu.getNextPeriodDate();
                    break;
                case Ovulation:
                    reminderTriggerCal = cu.getNextOvulationDate();
                    break;
            }

            // The window runs from the predicted date minus daysBefore days to one day after the
            // predicted date when repeating, or one day after the start otherwise, at the
            // prediction's time of day. With daysBefore 3 and a prediction on day 10, repeating
            // covers day 7 to day 11 and non-repeating day 7 to day 8.
            if (reminderTriggerCal != null) {
                Calendar reminderStartCal = Calendar.getInstance();
                reminderStartCal.setTimeInMillis(reminderTriggerCal.getTimeInMillis());
                reminderStartCal.add(Calendar.DAY_OF_MONTH, -getDaysBefore());
                Calendar reminderEndCal = Calendar.getInstance();
                if (isRepeating()) {
                    // repeating reminder should be shown as long as the next period has not arrived
                    reminderEndCal.setTimeInMillis(reminderTriggerCal.getTimeInMillis());
                } else {
                    // non repeating reminder should remain active only for the notification date event.
                    reminderEndCal.setTimeInMillis(reminderStartCal.getTimeInMillis());
                }
                reminderEndCal.add(Calendar.DAY_OF_MONTH, 1);

                // Both bounds are exclusive: now must be strictly after the start and strictly
                // before the end.
                return now.after(reminderStartCal) && now.before(reminderEndCal);
            }

            // Without a predicted date there is nothing to show.
            return false;
        }

        public void setReminderDoneTimestamp(long reminderDoneTimestamp) {
            this.reminderDoneTimestamp = reminderDoneTimestamp;
        }

        public long getReminderDoneTimestamp() {
            return reminderDoneTimestamp;
        }

        public void setReminderSnoozeTimestamp(long reminderSnoozeTimestamp) {
            this.reminderSnoozeTimestamp = reminderSnoozeTimestamp;
        }

        public long getReminderSnoozeTimestamp() {
            return reminderSnoozeTimestamp;
        }

        /**
         * Event names that may first raise an intelligent reminder: three for Period, one for
         * Ovulation, none listed for DailyPill; any other type throws.
         */
        public ArrayList<String> getInitialEvents() {
            String events;
            switch (getReminderType()) {
                case DailyPill:
                    events = "";
                    break;
                case Period:
                    events = RemindersManager.INTELLIGENT_REMINDER_EVENTS_PERIOD;
                    break;
                case Ovulation:
                    events = RemindersManager.INTELLIGENT_REMINDER_EVENTS_OVULATION;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid reminder type");
            }
            return getEventsArray(events);
        }

        // for this version we keep all reminders with the SAME snooze events
        public ArrayList<String> getSnoozeEvents() {
            String events;
            switch (getReminderType()) {
                case DailyPill:
                case Period:
                case Ovulation:
                    // All three types read the ovulation constant, which holds the same list as
                    // the period and pill constants.
                    events = RemindersManager.INTELLIGENT_REMINDER_SNOOZE_EVENTS_OVULATION;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid reminder type");
            }
            return getEventsArray(events);
        }

        // splits a comma separated list of events into a trimmed list
        private ArrayList<String> getEventsArray(String events) {
            ArrayList<String> eventsList = new ArrayList<>();

            // A string without a comma is added whole and untrimmed; a comma list is split and
            // each part trimmed, so " userIsIdleFor2Hours" is stored as "userIsIdleFor2Hours".
            if (!events.contains(",")) {
                eventsList.add(events);
            } else {
                String[] array = events.split(",");
                for (String s : array) {
                    if (s != null) {
                        eventsList.add(s.trim());
                    }
                }
            }
            return eventsList;
        }

        /**
         * Minimum wait after a snooze before shouldShowNotificationNow may show the reminder
         * again: 5 minutes for the pill, 40 for period and ovulation.
         */
        public int getSnoozeMinTimeMinutes() {
            int time;
            switch (getReminderType()) {
                case DailyPill:
                    time = 5;
                    break;
                case Period:
                    time = 40;
                    break;
                case Ovulation:
                    time = 40;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid reminder type");
            }
            return time;
        }

        /**
         * Upper snooze bound per type: 25 minutes for the pill, 60 for period and ovulation; other
         * types throw like the minimum.
         */
        public int getSnoozeMaxTimeMinutes() {
            int time;
            switch (getReminderType()) {
                case DailyPill:
                    time = 25;
                    break;
                case Period:
                    time = 60;
                    break;
                case Ovulation:
                    time = 60;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid reminder type");
            }
            return time;
        }

        /**
         * True only for an intelligent trigger snoozed today and not marked done today; done
         * outranks snooze on the same day, and a snooze timestamp of 0 falls in 1970 and reads as
         * not snoozed.
         */
        public boolean isSnoozed() {
            if (getReminderTrigger() == null || getReminderTrigger().getReminderTriggerType() == null) {
                return false;
            }

            if (getReminderTrigger().getReminderTriggerType() == ReminderTriggerType.LorvivelEvent ||
                    getReminderTrigger().getReminderTriggerType() == ReminderTriggerType.Time) {
                return false;
            }

            // check if today's done
            Calendar now = Calendar.getInstance();
            Calendar doneCal = Calendar.getInstance();
            doneCal.setTimeInMillis(getReminderDoneTimestamp());
            if (DateUtils.isSameDay(now, doneCal)) {
                return false;
            }

            // handle snoozed
            Calendar snoozeCal = Calendar.getInstance();
            snoozeCal.setTimeInMillis(getReminderSnoozeTimestamp());
            return DateUtils.isSameDay(now, snoozeCal);
        }
    }
}
