package com.pridevex.mydays;

import static com.pridevex.mydays.ReminderTestSupport.posted;
import static com.pridevex.mydays.ReminderTestSupport.settings;
import static com.pridevex.mydays.RemindersManager.ReminderType.DailyPill;
import static com.pridevex.mydays.RemindersManager.ReminderType.Period;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A reminder's alarm posts its notification, and the notification's buttons, swipe and tap act on
 * the reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersNotificationTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    private Application app;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        ReminderTestSupport.localTime(12, 0);
        ReminderTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ReminderTestSupport.reminder(app, "Anna", DailyPill, new RemindersManager.ReminderTriggerIntelligentTime(9, 30), 0);
    }

    @After
    public void tearDown() {
        ReminderTestSupport.restore();
    }

    private void alarmFires(RemindersManager.ReminderType type) {
        new RemindersReceiver().onReceive(app,
                RemindersService.getReminderIntent(app, RemindersService.ACTION_REMINDER_BY_TIME, type, "Anna"));
    }

    /** What tapping one of the notification's service intents does on a device. */
    private void send(android.app.PendingIntent action) {
        Intent intent = shadowOf(action).getSavedIntent();
        assertEquals(ReminderNotificationActionService.class.getName(), intent.getComponent().getClassName());
        Robolectric.setupService(ReminderNotificationActionService.class).onHandleIntent(intent);
    }

    @Test
    public void alarmPostsIntelligentReminderWithSnoozeAndDoneAndRearms() {
        alarmFires(DailyPill);

        Notification n = posted(app, DailyPill, "Anna");
        assertEquals("Pill reminder for Anna", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.reminder_action_snooze), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.reminder_notification_action_done_pill_reminder), n.actions[1].title.toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.pridevex.mydays.OPEN_FROM_REMINDER", tap.getAction());
        assertEquals(datepicker.class.getName(), tap.getComponent().getClassName());
        Intent rearm = ReminderTestSupport.startedService(app, RemindersService.class);
        assertEquals("DailyPill", rearm.getStringExtra("reminder_type_name"));
        assertEquals("Anna", rearm.getStringExtra("user_name"));
    }

    @Test
    public void plainTimeReminderOpensAlarminfoAndShowsOncePerDay() {
        ReminderTestSupport.periodStarted(app, "Anna", -26);
        ReminderTestSupport.reminder(app, "Anna", Period, new RemindersManager.ReminderTriggerTime(8, 0), 3);
        alarmFires(Period);
        Notification n = posted(app, Period, "Anna");
        assertEquals("Your period is expected in 2 days.", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.actions);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(alarminfo.class.getName(), tap.getComponent().getClassName());
        assertEquals("Period", tap.getStringExtra("reminderTypeName"));
        Intent swipe = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(NotificationDismissReceiver.class.getName(), swipe.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(alarminfo.class, tap).create().get().isFinishing());

        ReminderTestSupport.notifications(app).cancelAll();
        alarmFires(Period);
        assertNull(posted(app, Period, "Anna"));
    }

    @Test
    public void snoozeCancelsNotificationAndRemindsAgainWhenItsAlarmFires() {
        alarmFires(DailyPill);
        long before = System.currentTimeMillis();
        send(posted(app, DailyPill, "Anna").actions[0].actionIntent);

        assertNull(posted(app, DailyPill, "Anna"));
        RemindersManager.ReminderSettings pill = settings(app, "Anna", DailyPill);
        assertTrue(pill.isSnoozed());
        ShadowAlarmManager.ScheduledAlarm snooze = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(Math.abs(snooze.getTriggerAtMs() - before - 25 * 60000L) < 5000);
        Intent fired = shadowOf(snooze.operation).getSavedIntent();
        assertEquals(RemindersReceiver.class.getName(), fired.getComponent().getClassName());

        // 25 minutes later
        pill.setReminderSnoozeTimestamp(pill.getReminderSnoozeTimestamp() - 25 * 60000L);
        new RemindersManager(app, "Anna").setReminderSettings(pill);
        new RemindersReceiver().onReceive(app, fired);
        assertNotNull(posted(app, DailyPill, "Anna"));
    }

    @Test
    public void doneLogsTookPillOnceAndRefreshesCalendarAndSwipeMarksDone() {
        final List<Intent> refreshes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent);
            }
        }, new IntentFilter(datepicker.ACTION_REFRESH_CALENDAR));
        String tookPill = ReminderTestSupport.daysFromToday(0) + " !tp!";

        alarmFires(DailyPill);
        Notification n = posted(app, DailyPill, "Anna");
        send(n.actions[0].actionIntent);
        send(n.actions[1].actionIntent);
        send(n.actions[1].actionIntent);

        ReminderTestSupport.idle();
        assertNull(posted(app, DailyPill, "Anna"));
        assertEquals(1, ReminderTestSupport.rowsOf(app, "Anna", tookPill));
        assertEquals(2, refreshes.size());
        assertFalse(settings(app, "Anna", DailyPill).shouldShowNotificationNow(app, null));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        ReminderTestSupport.periodStarted(app, "Anna", -26);
        ReminderTestSupport.reminder(app, "Anna", Period, new RemindersManager.ReminderTriggerIntelligentDaysBefore(), 3);
        LorvivelEventsRemindersIntentService.handleEventName(app, "userArrivedHome");
        send(posted(app, Period, "Anna").deleteIntent);
        assertFalse(settings(app, "Anna", Period).shouldShowNotificationNow(app, "userArrivedHome"));
        assertEquals(1, ReminderTestSupport.rowsOf(app, "Anna", tookPill));
    }

    @Test
    public void tapOpensCalendarWhoseReminderDialogIsDoneThroughWorkManager() {
        ReminderTestSupport.syncWorkManager(app);
        alarmFires(DailyPill);
        Intent tap = shadowOf(posted(app, DailyPill, "Anna").contentIntent).getSavedIntent();

        datepicker calendar = Robolectric.buildActivity(datepicker.class, tap).setup().get();
        ReminderTestSupport.idle();
        DialogFragment popup = (DialogFragment) calendar.getSupportFragmentManager().findFragmentByTag("reminderPopup");
        assertEquals(app.getString(R.string.reminder_popup_text_pill, "Anna"),
                ((android.widget.TextView) popup.getDialog().findViewById(R.id.txtReminderText)).getText().toString());
        popup.getDialog().findViewById(R.id.btnDone).performClick();
        ReminderTestSupport.idle();

        assertEquals(1, ReminderTestSupport.rowsOf(app, "Anna", ReminderTestSupport.daysFromToday(0) + " !tp!"));
        assertFalse(settings(app, "Anna", DailyPill).shouldShowNotificationNow(app, null));
    }
}
