/*
 * Decides when to post reminder notifications about logging a period or about upcoming period and
 * ovulation predictions, using dates kept in one private SharedPreferences file. A single shared
 * instance is created by init, which also records the first-run time once and schedules a daily 8
 * PM broadcast. Each check runs through showCTANotificationIfNeeded, which turns the stored period
 * date into day counts and calls sendCTAPushNotifications with a type constant. Per-type "sent"
 * flags in the same preferences keep each kind from repeating, and storePeriod clears them
 * whenever a new period date is saved. A notification tap routes back through
 * showCTAModalDialogIfNeeded with the same constant.
 */
package com.pridevex.mydays;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lorvivel.standalonesdk.events.LorvivelEvent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;

public class LorvivelCTAManager {
    /**
     * Shared instance returned by init; the static methods below reach it directly, so it lives as
     * long as the class is loaded.
     */
    private static LorvivelCTAManager mManager;
    private static final String LORVIVEL_CTA_MANAGER_PREFS = "LORVIVEL_CTA_MANAGER_PREFS";
    private static final String LAST_KNOWN_PERIOD = "LAST_KNOWN_PERIOD";
    private static final String LAST_KNOWN_PERIOD_ENTERED_AT = "LAST_KNOWN_PERIOD_ENTERED_AT";
    private static final String FIRST_INITIALIZED_AT = "FIRST_INITIALIZED_AT";
    /**
     * The key string differs from the constant's name; the stored key is the string value, so
     * renaming the constant is harmless but changing the string orphans saved data.
     */
    private static final String LAST_NEVER_LOGGED_PERIOD_PUSH_SHOWED_AT = "LAST_NEVER_LOGGED_PERIOD_SHOWED_AT";
    static final String CTA_EVENT = "CTA_EVENT";
    /**
     * Each type constant doubles as the notification id and the PendingIntent request code, so
     * every type gets its own notification slot. TYPE_NEVER_LOGGED_PERIOD is also the default
     * returned when no period date is stored.
     */
    static final int TYPE_NEVER_LOGGED_PERIOD = 7750;
    static final int TYPE_LOGGED_PERIOD_BUT_OVER_32_DAYS_AGO = 7751;
    static final int PERIOD_PREDICTION_IN_A_WEEK = 7752;
    static final int PERIOD_PREDICTION_IN_A_FEW_DAYS = 7753;
    static final int OVULATION_PREDICTION_IN_A_WEEK = 7754;
    static final int OVULATION_PREDICTION_IN_A_FEW_DAYS = 7756;
    /**
     * Held softly, so the garbage collector may clear it under memory pressure; every method that
     * needs a Context then quietly does nothing.
     */
    private SoftReference<Context> mContext;
    private AlertDialog ad;

    /**
     * Private so instances come only from init.
     */
    private LorvivelCTAManager(Context context) {
        this.mContext = new SoftReference<>(context);
    }

    /**
     * Repeated calls keep the same instance and only swap in the newer Context. The first-run time
     * is written once, only if the key is absent, so reinstalling clears it but later init calls
     * never move it.
     */
    public static LorvivelCTAManager init(Context context) {
        if (mManager == null) {
            mManager = new LorvivelCTAManager(context);

            SharedPreferences prefs = context.getSharedPreferences(LORVIVEL_CTA_MANAGER_PREFS,
                    Context.MODE_PRIVATE);
            boolean containsValue = prefs.contains(FIRST_INITIALIZED_AT);
            if (!containsValue) {
                prefs.edit().putLong(FIRST_INITIALIZED_AT, System.currentTimeMillis()).apply();
            }
        } else {
            mManager.mContext = new SoftReference<Context>(context);
        }
        // The check relies only on the stored flag, not on whether the alarm still exists in
        // AlarmManager.
        if (!is8PmAlarmIsOn(context)) {
            start8PMAlert(context);
        }
        return mManager;
    }

    public void newLorvivelEvent(LorvivelEvent event) {
        if (event == null) {
            return;
        }
        String eventName = event.getEventName();
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        // Only the three moments listed in getCTALorvivelMoments trigger the check; other event names
        // are ignored.
        boolean eventExistsInList = getCTALorvivelMoments().contains(eventName);
        if (eventExistsInList) {
            //show a notification.
            showCTANotificationIfNeeded(false);
        }
    }

    /**
     * Builds a new list on every call, so callers cannot change the accepted event names through
     * the result.
     */
    public static ArrayList<String> getCTALorvivelMoments() {
        ArrayList<String> events = new ArrayList<>();
        events.add("userIsIdleAtHome");
        events.add("userIsAboutToGoToSleep");
        events.add("userGotUp");
        return events;
    }

    /**
     * The stored period date equals the sentinel only when nothing was ever saved, because
     * getLastKnownPeriodTimeStamp falls back to TYPE_NEVER_LOGGED_PERIOD.
     */
    void showCTANotificationIfNeeded(boolean updateLastDayEnterDate) {
        long lastKnownPeriodTimeStamp = getLastKnownPeriodTimeStamp();
        if (lastKnownPeriodTimeStamp == TYPE_NEVER_LOGGED_PERIOD) {
            //never logged any period.
            Context context = mContext != null ? mContext.get() : null;
            if (context != null) {
                Calendar calendar = Calendar.getInstance();
                SharedPreferences prefs = context.getSharedPreferences(LORVIVEL_CTA_MANAGER_PREFS, Context.MODE_PRIVATE);
                long firstInitializedAtInMills = prefs.getLong(FIRST_INITIALIZED_AT,
                        System.currentTimeMillis());
                Calendar firstIni = Calendar.getInstance();
                firstIni.setTimeInMillis(firstInitializedAtInMills);
                // Whole days, truncated, between now and the first init; the never-logged reminder
                // becomes eligible from the seventh full day.
                int daysDiffSinceFirstInit = getDaysDiff(calendar, firstIni);

                if (daysDiffSinceFirstInit > 6) {
                    sendCTAPushNotifications(TYPE_NEVER_LOGGED_PERIOD);
                }
            }
        } else {
            // storePeriod writes this alongside the period date, so it is normally set whenever
            // the period date is.
            long lastKnownPeriodEnteredTimeStamp = getLastStartDateEventTimeStamp();

            //when the last known period was entered
            Calendar lastKnownPeriodEnteredCal = Calendar.getInstance();
            lastKnownPeriodEnteredCal.setTimeInMillis(lastKnownPeriodEnteredTimeStamp);

            //the last known period itself
            Calendar lastKnownPeriodCal = Calendar.getInstance();
            lastKnownPeriodCal.setTimeInMillis(lastKnownPeriodTimeStamp);

            //get days since last known period
            Calendar now = Calendar.getInstance();
            // How long ago the user (or the roll-forward below) last saved a period date, used to
            // tell the few-days branches apart.
            int dayDiffSinceLastDateEntered = getDaysDiff(now, lastKnownPeriodEnteredCal);
            int dayDiffSinceLast = getDaysDiff(now, lastKnownPeriodCal);

            // Zero or negative, meaning the period is today or a future date, produces no reminder
            // at all.
            if (dayDiffSinceLast > 0) {
                // At 32 days or more a log-again reminder is requested before the date is rolled
                // forward; its sent flag stops repeats until storePeriod clears it.
                if (dayDiffSinceLast >= 32) {
                    //send push to log period again.
                    //if this event was already sent - nothing will happen
                    sendCTAPushNotifications(TYPE_LOGGED_PERIOD_BUT_OVER_32_DAYS_AGO);
                }
                boolean forceUpdate = false;

                // move the known period forward in 28 day cycles until it is recent
                while (dayDiffSinceLast > 30) {
                    lastKnownPeriodCal.add(Calendar.DAY_OF_MONTH, 28);
                    // Recomputed with the same truncating day formula as getDaysDiff.
                    dayDiffSinceLast = (int) ((now.getTimeInMillis() - lastKnownPeriodCal.getTimeInMillis()) / (1000 * 60 * 60 * 24));
                    forceUpdate = true;
                }
                // Saving the rolled date also resets entered-at to now and clears every sent flag,
                // so the new cycle's reminders can fire. dayDiffSinceLastDateEntered below still
                // holds the value computed before this save.
                if (forceUpdate) {
                    storePeriod(lastKnownPeriodCal.getTimeInMillis());
                }

                // Days 7 and 8 give the one-week ovulation reminder, days 9 to 11 the few-days
                // one. Both types share OVULATION_PUSH_SENT, so only the first to fire in a cycle
                // is shown.
                if (dayDiffSinceLast >= 7 && dayDiffSinceLast <= 11) {
                    if (dayDiffSinceLastDateEntered > 7 && dayDiffSinceLastDateEntered < 10 && dayDiffSinceLast == 11) {
                        sendCTAPushNotifications(OVULATION_PREDICTION_IN_A_FEW_DAYS);
                    } else if (dayDiffSinceLast < 9) {
                        sendCTAPushNotifications(OVULATION_PREDICTION_IN_A_WEEK);
                    } else {
                        sendCTAPushNotifications(OVULATION_PREDICTION_IN_A_FEW_DAYS);
                    }
                }
                // Same pattern for the period: days 21 and 22 give the one-week reminder, days 23
                // to 25 the few-days one, sharing PERIOD_PUSH_SENT.
                if (dayDiffSinceLast >= 21 && dayDiffSinceLast <= 25) {
                    if (dayDiffSinceLastDateEntered > 21 && dayDiffSinceLastDateEntered < 24 && dayDiffSinceLast == 25) {
                        sendCTAPushNotifications(PERIOD_PREDICTION_IN_A_FEW_DAYS);
                    } else if (dayDiffSinceLast < 23) {
                        sendCTAPushNotifications(PERIOD_PREDICTION_IN_A_WEEK);
                    } else {
                        sendCTAPushNotifications(PERIOD_PREDICTION_IN_A_FEW_DAYS);
                    }
                }
            }
        }
        // When asked, re-arms the never-logged reminder once the saved period date is more than
        // six days old by clearing its sent flag.
        if (updateLastDayEnterDate) {
            Context context = mContext != null ? mContext.get() : null;
            if (context == null) {
                return;
            }
            if (getLastKnownPeriodTimeStamp() != TYPE_NEVER_LOGGED_PERIOD) {
                Calendar calendar = Calendar.getInstance();
                SharedPreferences prefs = context.getSharedPreferences(LORVIVEL_CTA_MANAGER_PREFS, Context.MODE_PRIVATE);
                long long_last_period_entered_t = prefs.getLong(LAST_KNOWN_PERIOD_ENTERED_AT,
                        System.currentTimeMillis());
                Calendar last_period_entered_c = Calendar.getInstance();
                last_period_entered_c.setTimeInMillis(long_last_period_entered_t);
                int daysDiffLastPeriodEntered = getDaysDiff(calendar, last_period_entered_c);
                if (daysDiffLastPeriodEntered > 6) {
                    prefs.edit().putBoolean(NEVER_ENTERED_START_PERIOD_PUSH_SENT, false).apply();
                }
            }
        }
    }

    /**
     * Integer division truncates toward zero, so 47 hours counts as 1 day and -20 hours as 0.
     * Local-time shifts that make a day 23 hours long can lower the count by one.
     */
    private int getDaysDiff(Calendar c1, Calendar c2) {
        return (int) ((c1.getTimeInMillis() - c2.getTimeInMillis()) / (1000 * 60 * 60 * 24));
    }

    private static final String NEVER_ENTERED_START_PERIOD_PUSH_SENT = "NEVER_ENTERED_START_PERIOD_PUSH_SENT";
    private static final String PERIOD_PUSH_SENT = "PERIOD_PUSH_SENT";
    private static final String OVULATION_PUSH_SENT = "OVULATION_PUSH_SENT";
    private static final String _32_DAYS_PASSED_SINCE_START_PERIOD_WAS_ENTERED_PUSH_RECEIVED =
            "_32_DAYS_PASSED_SINCE_START_PERIOD_WAS_ENTERED_PUSH_RECEIVED";

    /**
     * Reads and sets the sent flag for the given type before posting anything. The two period
     * types share one flag and the two ovulation types share another. A value matching no case
     * leaves sendCTA true and posts a notification with no title and no CTA_EVENT extra.
     */
    public void sendCTAPushNotifications(int whatReason) {

        Context context = mContext != null ? mContext.get() : null;
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(LORVIVEL_CTA_MANAGER_PREFS, Context.MODE_PRIVATE);
        // prepare intent which is triggered if the
        // notification is selected
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // The tapped notification opens datepicker with CTA_EVENT carrying the type, which
        // showCTAModalDialogIfNeeded then handles.
        Intent intent = new Intent(context, datepicker.class);
        int notificationId = whatReason;
        boolean sendCTA = true;
        String eventName = "";
        mBuilder.setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.mydays).setAutoCancel(false)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.mydays));
        switch (whatReason) {
            case TYPE_NEVER_LOGGED_PERIOD:
                eventName = "never_logged";
                // The flag is written at once with apply, before the notification is built or
                // posted, so it stays set even if posting does not happen.
                sendCTA = !prefs.getBoolean(NEVER_ENTERED_START_PERIOD_PUSH_SENT, false);
                if (sendCTA) {
                    mBuilder.setContentTitle(context.getString(R.string.get_your_cycle_predictions_title))
                            .setContentText(context.getString(R.string.get_your_cycle_predictions_body))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.get_your_cycle_predictions_body)));
                    intent.putExtra(CTA_EVENT, TYPE_NEVER_LOGGED_PERIOD);
                    // Also records when this reminder was shown; nothing in this class reads that
                    // time back.
                    prefs.edit().putBoolean(NEVER_ENTERED_START_PERIOD_PUSH_SENT, true)
                            .putLong(LAST_NEVER_LOGGED_PERIOD_PUSH_SHOWED_AT,
                                    System.currentTimeMillis()).apply();
                }
                break;
            case PERIOD_PREDICTION_IN_A_WEEK:
                eventName = "period_1_week";
                sendCTA = !prefs.getBoolean(PERIOD_PUSH_SENT, false);
                if (sendCTA) {
                    mBuilder.setContentTitle(context.getString(R.string.new_period_prediction_available_title))
                            .setContentText(context.getString(R.string.new_period_prediction_available_body_login))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.new_period_prediction_available_body_login)));
                    intent.putExtra(CTA_EVENT, PERIOD_PREDICTION_IN_A_WEEK);
                    prefs.edit().putBoolean(PERIOD_PUSH_SENT, true).apply();
                }
                break;
            case PERIOD_PREDICTION_IN_A_FEW_DAYS:
                eventName = "period_few_days";
                sendCTA = !prefs.getBoolean(PERIOD_PUSH_SENT, false);
                if (sendCTA) {
                    mBuilder.setContentTitle(context.getString(R.string.new_period_prediction_available_title))
                            .setContentText(context.getString(R.string.new_period_prediction_available_body_login))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.new_period_prediction_available_body_login)));
                    intent.putExtra(CTA_EVENT, PERIOD_PREDICTION_IN_A_FEW_DAYS);
                    prefs.edit().putBoolean(PERIOD_PUSH_SENT, true).apply();
                }
                break;
            case OVULATION_PREDICTION_IN_A_WEEK:
                eventName = "ovulation_1_week";
                sendCTA = !prefs.getBoolean(OVULATION_PUSH_SENT, false);
                if (sendCTA) {
                    mBuilder.setContentTitle(context.getString(R.string.new_ovulation_prediction_available_title))
                            .setContentText(context.getString(R.string.new_ovulation_prediction_available_body))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.new_ovulation_prediction_available_body)));
                    intent.putExtra(CTA_EVENT, OVULATION_PREDICTION_IN_A_WEEK);
                    prefs.edit().putBoolean(OVULATION_PUSH_SENT, true).apply();
                }
                break;
            case OVULATION_PREDICTION_IN_A_FEW_DAYS:
                eventName = "ovulation_few_days";
                sendCTA = !prefs.getBoolean(OVULATION_PUSH_SENT, false);
                if (sendCTA) {
                    mBuilder.setContentTitle(context.getString(R.string.new_ovulation_prediction_available_title))
                            .setContentText(context.getString(R.string.new_ovulation_prediction_available_body))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.new_ovulation_prediction_available_body)));
                    intent.putExtra(CTA_EVENT, OVULATION_PREDICTION_IN_A_FEW_DAYS);
                    prefs.edit().putBoolean(OVULATION_PUSH_SENT, true).apply();
                }
                break;
            case TYPE_LOGGED_PERIOD_BUT_OVER_32_DAYS_AGO:
                eventName = "logged_32_days";
                sendCTA = !prefs.getBoolean(_32_DAYS_PASSED_SINCE_START_PERIOD_WAS_ENTERED_PUSH_RECEIVED, false);
                if (sendCTA) {
                    mBuilder.setContentTitle(context.getString(R.string.log_your_period_reminder_title))
                            .setContentText(context.getString(R.string.log_your_period_reminder_body))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.log_your_period_reminder_body)));
                    intent.putExtra(CTA_EVENT, TYPE_LOGGED_PERIOD_BUT_OVER_32_DAYS_AGO);
                    prefs.edit().putBoolean(_32_DAYS_PASSED_SINCE_START_PERIOD_WAS_ENTERED_PUSH_RECEIVED, true).apply();
                }
                break;
        }
        // Stops here when the type's reminder was already sent in this cycle.
        if (!sendCTA) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // (S) == (12) or later
            // From Android 12 a PendingIntent must declare its mutability. Using the type as the
            // request code keeps intents of different types apart.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, notificationId,
                    intent, PendingIntent.FLAG_MUTABLE));
        } else {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so a repeated type carries the latest intent.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, notificationId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The delete intent lets NotificationDismissReceiver learn which reminder was swiped away.
        mBuilder.setDeleteIntent(createOnDismissedIntent(context, notificationId));
        // Builds a notification and issues it
        String CHANNEL_ID = "MY_DAYS";
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "My Days";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // From Android 8 a notification must belong to a channel. Creating a channel whose
                // id already exists does not add a second one, so doing this on every post is
                // harmless.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mNotifyMgr.createNotificationChannel(mChannel);
                mBuilder.setChannelId(CHANNEL_ID);
            }
            // Posting with the type as id replaces any earlier notification of the same type
            // instead of stacking it.
            mNotifyMgr.notify(notificationId, mBuilder.build());
            if (mContext != null && mContext.get() != null) {
                // The analytics name is "cta_push_" plus the short name chosen in the switch, for
                // example "cta_push_period_1_week".
                Analytics.logEvent(mContext.get(), "cta_push_" + eventName);
            }
        }
    }

    /**
     * Builds the broadcast sent when the user swipes a reminder away, tagged with its notification
     * id under the package-qualified extra key. Using that id as the request code keeps each
     * type's delete intent separate.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationDismissReceiver.class);
        intent.putExtra("com.pridevex.mydays.notificationId", notificationId);
        intent.setAction("CTA_NOTIFICATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // (S) == (12) or later
            return PendingIntent.getBroadcast(context.getApplicationContext(),
                    notificationId, intent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            return PendingIntent.getBroadcast(context.getApplicationContext(),
                    notificationId, intent, 0);
        }
    }

    /**
     * Expects year-month-day separated by hyphens, with a 1-based month converted to Calendar's
     * 0-based month. The hours, minutes and seconds of the current moment are kept. Malformed text
     * throws NumberFormatException or ArrayIndexOutOfBoundsException, and empty or null text is
     * ignored.
     */
    public void userEnteredPeriodData(String date) {
        if (!TextUtils.isEmpty(date)) {
            String[] periodDate = date.split("-");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.parseInt(periodDate[0]));
            calendar.set(Calendar.MONTH, (Integer.parseInt(periodDate[1]) - 1));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(periodDate[2]));
            storePeriod(calendar.getTimeInMillis());
        }
    }

    /**
     * Handles a click on a CTA notification: cancels the notification and, for prediction
     * events, asks the activity to show its reminder dialog.
     *
     * @param eventType one of the CTA type constants of this class
     */
    public void showCTAModalDialogIfNeeded(final datepicker datepicker, int eventType) {
        // Because each notification id equals its type constant, cancel(eventType) removes exactly
        // the reminder that was tapped. A type matching no case does nothing.
        if (datepicker == null) {//just in case
            return;
        }
        NotificationManager manager = (NotificationManager) datepicker.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        switch (eventType) {
            case TYPE_NEVER_LOGGED_PERIOD: {
                manager.cancel(TYPE_NEVER_LOGGED_PERIOD);
                Analytics.logEvent(datepicker, "cta_click_never_logged");
                break;
            }
            case TYPE_LOGGED_PERIOD_BUT_OVER_32_DAYS_AGO: {
                manager.cancel(TYPE_LOGGED_PERIOD_BUT_OVER_32_DAYS_AGO);
                Analytics.logEvent(datepicker, "cta_click_logged_32_days");
                break;
            }
            case PERIOD_PREDICTION_IN_A_WEEK:
            case PERIOD_PREDICTION_IN_A_FEW_DAYS:
            case OVULATION_PREDICTION_IN_A_WEEK:
            case OVULATION_PREDICTION_IN_A_FEW_DAYS: {
                // Prediction types hand off to the activity's reminder dialog; the two log-prompt
                // types only cancel and log the click.
                datepicker.showReminderDialogForCTA(eventType);
                manager.cancel(eventType);
                break;
            }
        }
    }

    /**
     * Dismisses the dialog in ad if it is showing and drops the reference, so it is not left
     * attached to a paused activity.
     */
    static void activityOnPauseIsCalled() {
        if (mManager != null && mManager.ad != null && mManager.ad.isShowing()) {
            mManager.ad.dismiss();
            mManager.ad = null;
        }
    }

    /**
     * A fixed request code means every call builds the same PendingIntent, so scheduling again
     * replaces the earlier alarm instead of adding another.
     */
    private static final int ALARM_MANAGER_REQUEST_CODE = 344476;
    private static final String ALARM_IS_SET = "alarm_is_set";

    public static void start8PMAlert(Context context) {
        if (context == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // At 21:15 the first run moves to 20:00 tomorrow; at 09:30 it stays at 20:00 today.
        // Seconds and milliseconds are not cleared, so the trigger keeps the current second.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 20) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        Intent intent = new Intent(context, LorvivelCTA8PmReceiver.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // (S) == (12) or later
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), ALARM_MANAGER_REQUEST_CODE,
                    intent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), ALARM_MANAGER_REQUEST_CODE,
                    intent, 0);
        }
        AlarmManager am =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Repeats every day and wakes the device. There is no null check on the AlarmManager here.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        // Marks the alarm as scheduled so init does not schedule it again.
        context.getSharedPreferences(LORVIVEL_CTA_MANAGER_PREFS, Context.MODE_PRIVATE).edit().
                putBoolean(ALARM_IS_SET, true).apply();
    }

    /**
     * Reports only the stored flag, which start8PMAlert sets and nothing in this class clears.
     */
    private static boolean is8PmAlarmIsOn(Context context) {
        return context.getSharedPreferences(LORVIVEL_CTA_MANAGER_PREFS, Context.MODE_PRIVATE).
                getBoolean(ALARM_IS_SET, false);
    }

    /**
     * Returns the saved period start in milliseconds, or TYPE_NEVER_LOGGED_PERIOD when nothing is
     * stored or the Context is gone. Callers compare against that sentinel.
     */
    private long getLastKnownPeriodTimeStamp() {
        if (this.mContext != null && this.mContext.get() != null) {
            Context context = this.mContext.get();
            return context.getSharedPreferences(LORVIVEL_CTA_MANAGER_PREFS, Context.MODE_PRIVATE).
                    getLong(LAST_KNOWN_PERIOD, TYPE_NEVER_LOGGED_PERIOD);
        }
        return TYPE_NEVER_LOGGED_PERIOD;
    }

    /**
     * Returns the time a period date was last saved, with the same sentinel fallback.
     */
    private long getLastStartDateEventTimeStamp() {
        if (this.mContext != null && this.mContext.get() != null) {
            Context context = this.mContext.get();
            return context.getSharedPreferences(LORVIVEL_CTA_MANAGER_PREFS, Context.MODE_PRIVATE).
                    getLong(LAST_KNOWN_PERIOD_ENTERED_AT, TYPE_NEVER_LOGGED_PERIOD);
        }
        return TYPE_NEVER_LOGGED_PERIOD;
    }

    /**
     * Saves a new period start and marks it as entered now, and clears all four sent flags in the
     * same edit so every reminder type can fire again for the new date. The roll-forward in
     * showCTANotificationIfNeeded depends on that reset.
     */
    private void storePeriod(long larr) {
        if (this.mContext != null && this.mContext.get() != null) {
            Context context = this.mContext.get();
            SharedPreferences pref = context.getSharedPreferences(LORVIVEL_CTA_MANAGER_PREFS, Context.MODE_PRIVATE);
            pref.edit().putLong(LAST_KNOWN_PERIOD, larr).
                    putLong(LAST_KNOWN_PERIOD_ENTERED_AT, System.currentTimeMillis()).
                    putBoolean(PERIOD_PUSH_SENT, false).
                    putBoolean(OVULATION_PUSH_SENT, false).
                    putBoolean(NEVER_ENTERED_START_PERIOD_PUSH_SENT, false).
                    putBoolean(_32_DAYS_PASSED_SINCE_START_PERIOD_WAS_ENTERED_PUSH_RECEIVED, false).
                    apply();
        }
    }
}
