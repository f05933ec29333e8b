package com.pridevex.mydays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Shared set-up of the reminder tests (reminders, notifications, CTA pushes).
 */
final class ReminderTestSupport {

    private static TimeZone savedZone;
    private static WorkManagerImpl savedWorkManager;
    private static boolean workManagerReplaced;

    private ReminderTestSupport() {
    }

    /**
     * Moves the default time zone so that the local time now is hour:minute, so that the rules
     * that depend on the time of day (same day, 20:00, next hh:mm) give the same result whenever
     * the tests run.
     */
    static void localTime(int hour, int minute) {
        if (savedZone == null) {
            savedZone = TimeZone.getDefault();
        }
        long utcMinute = (System.currentTimeMillis() / 60000L) % 1440L;
        long offset = hour * 60L + minute - utcMinute;
        if (offset > 720) offset -= 1440;
        if (offset < -720) offset += 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000L), "TestLocalTime"));
    }

    /**
     * Gives back the time zone and the WorkManager that the test replaced.
     */
    static void restore() {
        if (savedZone != null) {
            TimeZone.setDefault(savedZone);
            savedZone = null;
        }
        if (workManagerReplaced) {
            WorkManagerImpl.setDelegate(savedWorkManager);
            workManagerReplaced = false;
        }
        // a client left behind would reach the restored WorkManager from the next test's screens
        try {
            freshSdk();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forgets the SDK's and Firebase's singletons, which outlive a test's application, so that
     * every test starts signed out, with a new client and no push token.
     */
    static void freshSdk() throws Exception {
        clearStatic(LorvivelConnection.class, "sInstance");
        clearStatic(com.lorvivel.internal.SecurePreferences.class, "sInstance");
        clearStatic(com.lorvivel.standalonesdk.service.LorvivelApiClient.class, "sInstance");
        clearStatic(com.google.firebase.FirebaseApp.class, "sDefaultApp");
        clearStatic(com.google.firebase.messaging.FirebaseMessaging.class, "sInstance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * WorkManager runs each request on the calling thread (the worker starts once the main looper
     * idles). Robolectric leaves the application's process name unset, so the default process is
     * named here, or WorkManager takes this for a secondary process and schedules nothing.
     */
    static void syncWorkManager(Context context) {
        if (!workManagerReplaced) {
            savedWorkManager = WorkManagerImpl.getInstance();
            workManagerReplaced = true;
        }
        Configuration cfg = new Configuration.Builder().setDefaultProcessName(context.getPackageName())
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, cfg,
                new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An event push of the Lorvivel server (as the backend stand-in sends it) reaching the app's
     * messaging service through the Firebase stand-in; WorkManager must be set up.
     */
    static void eventPush(Context context, String eventName) {
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("lorvivel_push", "event");
        data.put("event_name", eventName);
        data.put("identifier", eventName);
        data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        data.put("test", "false");
        com.google.firebase.messaging.FirebaseMessaging.deliverMessage(context, data);
        idle();
    }

    static String daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * Stores one period start, days from today, and a 28-day cycle for the user.
     */
    static void periodStarted(Context context, String user, int days) {
        DBHelper db = new DBHelper(context, user);
        db.createRow(daysFromToday(days) + " !sp!", "", "", "");
        db.SetCycleLength(28);
        db.close();
    }

    static RemindersManager.ReminderSettings settings(Context context, String user, RemindersManager.ReminderType type) {
        return new RemindersManager(context, user).getReminderSettings(type);
    }

    /**
     * Stores an active reminder with the given trigger and days before.
     */
    static void reminder(Context context, String user, RemindersManager.ReminderType type,
                         RemindersManager.ReminderTrigger trigger, int daysBefore) {
        RemindersManager manager = new RemindersManager(context, user);
        RemindersManager.ReminderSettings s = manager.getReminderSettings(type);
        s.setActive(true);
        s.setReminderTrigger(trigger);
        s.setDaysBefore(daysBefore);
        manager.setReminderSettings(s);
    }

    static NotificationManager notifications(Application app) {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The reminder notification of that type and user, or null.
     */
    static Notification posted(Application app, RemindersManager.ReminderType type, String user) {
        return shadowOf(notifications(app)).getNotification((type.name() + user).hashCode());
    }

    /**
     * The next service started of that class, passing over others (the calendar starts the
     * widget service too), or null.
     */
    static Intent startedService(Application app, Class<?> service) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    static int rowsOf(Context context, String user, String entry) {
        DBHelper db = new DBHelper(context, user);
        android.database.Cursor c = db.SearchRows("startp LIKE '" + entry + "'");
        int n = c.getCount();
        c.close();
        return n;
    }
}
