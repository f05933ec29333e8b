package com.pridevex.mydays;

import static com.pridevex.mydays.LorvivelCTAManager.OVULATION_PREDICTION_IN_A_FEW_DAYS;
import static com.pridevex.mydays.LorvivelCTAManager.OVULATION_PREDICTION_IN_A_WEEK;
import static com.pridevex.mydays.LorvivelCTAManager.PERIOD_PREDICTION_IN_A_FEW_DAYS;
import static com.pridevex.mydays.LorvivelCTAManager.PERIOD_PREDICTION_IN_A_WEEK;
import static com.pridevex.mydays.LorvivelCTAManager.TYPE_LOGGED_PERIOD_BUT_OVER_32_DAYS_AGO;
import static com.pridevex.mydays.LorvivelCTAManager.TYPE_NEVER_LOGGED_PERIOD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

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
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * CTA pushes: the daily 20:00 check and the Lorvivel moments post a prediction notification once
 * per logged period; tapping it opens the calendar's dialog that leads to the reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvivelCTATest {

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
    }

    @After
    public void tearDown() {
        ReminderTestSupport.restore();
    }

    private Intent eightPm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private List<Integer> posted() {
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification n : ReminderTestSupport.notifications(app).getActiveNotifications()) {
            ids.add(n.getId());
        }
        return ids;
    }

    @Test
    public void eightPmCheckPostsPeriodPredictionOnceAndItsDialogLeadsToReminders() {
        LorvivelCTAManager.init(app).userEnteredPeriodData(ReminderTestSupport.daysFromToday(-22));
        new LorvivelCTA8PmReceiver().onReceive(app, eightPm());

        Notification n = shadowOf(ReminderTestSupport.notifications(app)).getNotification(PERIOD_PREDICTION_IN_A_WEEK);
        assertEquals(app.getString(R.string.new_period_prediction_available_title), n.extras.getString(Notification.EXTRA_TITLE));
        ReminderTestSupport.notifications(app).cancelAll();
        new LorvivelCTA8PmReceiver().onReceive(app, eightPm());
        assertTrue(posted().isEmpty());

        datepicker calendar = Robolectric.buildActivity(datepicker.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        ReminderTestSupport.idle();
        DialogFragment dialog = (DialogFragment) calendar.getSupportFragmentManager().findFragmentByTag("cta_dialog_fragment");
        assertEquals(app.getString(R.string.new_period_prediction_available_body_in_a_week),
                ((TextView) dialog.getDialog().findViewById(R.id.txtReminderHookText)).getText().toString());
        shadowOf(app).clearNextStartedActivities();
        dialog.getDialog().findViewById(R.id.btnYesPlease).performClick();
        Intent reminders = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindersActivity.class.getName(), reminders.getComponent().getClassName());
        assertEquals("Default_User", reminders.getStringExtra("db_table"));

        new NotificationDismissReceiver().onReceive(app, shadowOf(n.deleteIntent).getSavedIntent());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals("logEvent: reminder_cancel_notify_period_type_a", logged.get(logged.size() - 1).msg);
    }

    @Test
    public void pushFollowsDaysSinceTheLoggedPeriodAndTheMoments() {
        ReminderTestSupport.syncWorkManager(app);
        int[][] cases = {{8, OVULATION_PREDICTION_IN_A_WEEK}, {10, OVULATION_PREDICTION_IN_A_FEW_DAYS}, {15, 0},
                {22, PERIOD_PREDICTION_IN_A_WEEK}, {24, PERIOD_PREDICTION_IN_A_FEW_DAYS}, {40, TYPE_LOGGED_PERIOD_BUT_OVER_32_DAYS_AGO}};
        for (int[] c : cases) {
            app.getSharedPreferences("LORVIVEL_CTA_MANAGER_PREFS", 0).edit().clear().commit();
            ReminderTestSupport.notifications(app).cancelAll();
            LorvivelCTAManager.init(app).userEnteredPeriodData(ReminderTestSupport.daysFromToday(-c[0]));
            ReminderTestSupport.eventPush(app, "userGotUp");
            assertEquals("days " + c[0], c[1] == 0 ? new ArrayList<Integer>() : List.of(c[1]), posted());
        }

        app.getSharedPreferences("LORVIVEL_CTA_MANAGER_PREFS", 0).edit().clear()
                .putLong("FIRST_INITIALIZED_AT", System.currentTimeMillis() - 8 * 86400000L).commit();
        ReminderTestSupport.notifications(app).cancelAll();
        ReminderTestSupport.eventPush(app, "userArrivedHome");
        assertTrue(posted().isEmpty());
        ReminderTestSupport.eventPush(app, "userIsIdleAtHome");
        assertEquals(List.of(TYPE_NEVER_LOGGED_PERIOD), posted());
    }

    @Test
    public void eightPmAlarmIsSetOnceForTheNext20h00() {
        LorvivelCTAManager.init(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.getInstance().get(Calendar.DATE), at.get(Calendar.DATE));
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(LorvivelCTA8PmReceiver.class.getName(), eightPm().getComponent().getClassName());

        ReminderTestSupport.localTime(21, 0);
        LorvivelCTAManager.init(app);
        assertEquals(alarm.getTriggerAtMs(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        app.getSharedPreferences("LORVIVEL_CTA_MANAGER_PREFS", 0).edit().clear().commit();
        LorvivelCTAManager.init(app);
        at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DATE), at.get(Calendar.DATE));
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
