package com.pridevex.mydays;

import static com.pridevex.mydays.RemindersManager.ReminderType.DailyPill;
import static com.pridevex.mydays.RemindersManager.ReminderType.Period;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * RemindersService arms one exact alarm per timed reminder, for RemindersReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        ReminderTestSupport.localTime(12, 0);
        ReminderTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ReminderTestSupport.restore();
    }

    private RemindersService run(Intent intent) {
        ServiceController<RemindersService> c = Robolectric.buildService(RemindersService.class, intent).create().startCommand(0, 1);
        shadowOf(((Handler) c.get().mServiceHandler).getLooper()).idle();
        return c.get();
    }

    private static long at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Alarm time by the alarm's user, with its intent checked on the way. */
    private Map<String, Long> alarmsByUser() {
        Map<String, Long> byUser = new HashMap<>();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            assertEquals(RemindersReceiver.class.getName(), i.getComponent().getClassName());
            assertEquals(RemindersService.ACTION_REMINDER_BY_TIME, i.getAction());
            assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
            assertTrue(a.isAllowWhileIdle());
            assertEquals("DailyPill", i.getData().getQueryParameter("reminder_type_name"));
            byUser.put(i.getData().getQueryParameter("user_name"), a.getTriggerAtMs());
        }
        return byUser;
    }

    @Test
    public void armsNextTimeOfEveryUsersTimedReminderAndCancelsSwitchedOffOnes() {
        ReminderTestSupport.reminder(app, "Anna", DailyPill, new RemindersManager.ReminderTriggerIntelligentTime(9, 30), 0);
        ReminderTestSupport.reminder(app, "Bea", DailyPill, new RemindersManager.ReminderTriggerTime(13, 15), 0);
        ReminderTestSupport.reminder(app, "Bea", Period, new RemindersManager.ReminderTriggerIntelligentDaysBefore(), 3);
        new DBHelper(app, "Cara").close();

        RemindersService service = run(new Intent(app, RemindersService.class));

        Map<String, Long> alarms = alarmsByUser();
        assertEquals(2, alarms.size());
        assertEquals(at(1, 9, 30), (long) alarms.get("Anna"));
        assertEquals(at(0, 13, 15), (long) alarms.get("Bea"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the SDK is not signed in: subscriptions are left for the next network change
        assertFalse(app.getSharedPreferences(RemindersService.LORVIVEL_PREFS, 0).getBoolean(RemindersService.SUBSCRIBE_SUCCESSFUL, true));

        RemindersManager bea = new RemindersManager(app, "Bea");
        RemindersManager.ReminderSettings pill = bea.getReminderSettings(DailyPill);
        pill.setActive(false);
        bea.setReminderSettings(pill);
        run(new Intent(app, RemindersService.class).putExtra("user_name", "Bea").putExtra("reminder_type_name", "DailyPill"));
        assertEquals(1, alarmsByUser().size());
    }
}
