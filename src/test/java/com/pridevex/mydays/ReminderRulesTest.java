package com.pridevex.mydays;

import static com.pridevex.mydays.RemindersManager.ReminderType.DailyPill;
import static com.pridevex.mydays.RemindersManager.ReminderType.Ovulation;
import static com.pridevex.mydays.RemindersManager.ReminderType.Period;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The rules a reminder is shown by: the days-before window, the same-day gate and the snooze
 * times.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {

    private static final long MINUTE = 60000L;

    private Application app;
    private RemindersManager anna;

    @Before
    public void setUp() throws Exception {
        ReminderTestSupport.localTime(12, 0);
        ReminderTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
        anna = new RemindersManager(app, "Anna");
    }

    @After
    public void tearDown() {
        ReminderTestSupport.restore();
    }

    private RemindersManager.ReminderSettings reminder(RemindersManager.ReminderType type,
            RemindersManager.ReminderTrigger trigger, int daysBefore, boolean repeating) {
        RemindersManager.ReminderSettings s = anna.getReminderSettings(type);
        s.setActive(true);
        s.setReminderTrigger(trigger);
        s.setDaysBefore(daysBefore);
        s.setRepeating(repeating);
        return s;
    }

    @Test
    public void daysBeforeWindowRunsUpToThePredictedDayOrOneDayWhenNotRepeating() {
        ReminderTestSupport.periodStarted(app, "Anna", -26); // period in 2 days, ovulation 12 days ago
        RemindersManager.ReminderTrigger daysBefore = new RemindersManager.ReminderTriggerIntelligentDaysBefore();

        assertTrue(reminder(Period, daysBefore, 3, true).shouldShowNotificationNow(app, null));
        assertTrue(reminder(Period, daysBefore, 2, false).shouldShowNotificationNow(app, null));
        assertFalse(reminder(Period, daysBefore, 3, false).shouldShowNotificationNow(app, null));
        assertFalse(reminder(Period, daysBefore, 1, true).shouldShowNotificationNow(app, null));
        assertFalse(reminder(Ovulation, daysBefore, 8, true).shouldShowNotificationNow(app, null));
        RemindersManager.ReminderSettings off = reminder(Period, daysBefore, 3, true);
        off.setActive(false);
        assertFalse(off.shouldShowNotificationNow(app, null));
    }

    @Test
    public void sameDayGateLetsOnlyUndoneIntelligentRemindersShowAgainAfterTheirSnooze() {
        long now = System.currentTimeMillis();
        RemindersManager.ReminderSettings time = reminder(DailyPill, new RemindersManager.ReminderTriggerTime(9, 0), 0, true);
        time.setLastTimeNotificationShownTimestamp(now - 24 * 60 * MINUTE);
        assertTrue(time.shouldShowNotificationNow(app, null));
        time.setLastTimeNotificationShownTimestamp(now - MINUTE);
        assertFalse(time.shouldShowNotificationNow(app, null));

        RemindersManager.ReminderSettings pill = reminder(DailyPill, new RemindersManager.ReminderTriggerIntelligentTime(9, 0), 0, true);
        pill.setLastTimeNotificationShownTimestamp(now - 60 * MINUTE);
        assertTrue(pill.shouldShowNotificationNow(app, null));
        pill.setReminderSnoozeTimestamp(now - 4 * MINUTE);
        assertFalse(pill.shouldShowNotificationNow(app, null));
        pill.setReminderSnoozeTimestamp(now - 6 * MINUTE);
        assertTrue(pill.shouldShowNotificationNow(app, "userIsIdleFor1Hour"));
        assertFalse(pill.shouldShowNotificationNow(app, "userWokeUp"));
        pill.setReminderDoneTimestamp(now - MINUTE);
        assertFalse(pill.shouldShowNotificationNow(app, "userIsIdleFor1Hour"));
    }

    @Test
    public void snoozeRemindsAfter25MinutesForPillsAnHourOtherwiseButNotPastMidnight() {
        ReminderTestSupport.syncWorkManager(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        anna.setReminderSettings(reminder(DailyPill, new RemindersManager.ReminderTriggerIntelligentTime(9, 0), 0, true));
        anna.setReminderSettings(reminder(Period, new RemindersManager.ReminderTriggerIntelligentDaysBefore(), 3, true));

        long now = System.currentTimeMillis();
        anna.snoozeReminder(app, DailyPill);
        anna.snoozeReminder(app, Period);
        ReminderTestSupport.idle();
        long[] at = new long[2];
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            String type = shadowOf(a.operation).getSavedIntent().getData().getQueryParameter("reminder_type_name");
            at["DailyPill".equals(type) ? 0 : 1] = a.getTriggerAtMs() - now;
        }
        assertEquals(25 * MINUTE, at[0], 5000);
        assertEquals(60 * MINUTE, at[1], 5000);
        assertTrue(ReminderTestSupport.settings(app, "Anna", Period).isSnoozed());

        ReminderTestSupport.localTime(23, 50);
        RemindersManager bea = new RemindersManager(app, "Bea");
        RemindersManager.ReminderSettings pill = bea.getReminderSettings(DailyPill);
        pill.setActive(true);
        pill.setReminderTrigger(new RemindersManager.ReminderTriggerIntelligentTime(9, 0));
        bea.setReminderSettings(pill);
        bea.snoozeReminder(app, DailyPill);
        ReminderTestSupport.idle();
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(ReminderTestSupport.settings(app, "Bea", DailyPill).isSnoozed());
    }
}
