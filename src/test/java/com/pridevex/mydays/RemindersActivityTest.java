package com.pridevex.mydays;

import static com.pridevex.mydays.ReminderTestSupport.settings;
import static com.pridevex.mydays.RemindersManager.ReminderType.DailyPill;
import static com.pridevex.mydays.RemindersManager.ReminderType.Ovulation;
import static com.pridevex.mydays.RemindersManager.ReminderType.Period;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The reminder settings screen: the first visit's move to intelligent reminders, then its three
 * rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {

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

    @Test
    public void firstVisitMigratesEveryUserAndEachRowEditIsSavedAndScheduled() {
        ReminderTestSupport.reminder(app, "Anna", DailyPill, new RemindersManager.ReminderTriggerTime(8, 15), 0);
        ReminderTestSupport.reminder(app, "Bea", Period, new RemindersManager.ReminderTriggerLorvivelEvent("userWokeUp"), 2);

        RemindersActivity screen = Robolectric.buildActivity(RemindersActivity.class,
                new Intent(app, RemindersActivity.class).putExtra("db_table", "Anna")).setup().get();

        assertEquals("{\"type\":\"intelligent_time\",\"time_of_day_hour\":8,\"time_of_day_minute\":15}",
                settings(app, "Anna", DailyPill).getReminderTrigger().toString());
        RemindersManager.ReminderSettings beaPeriod = settings(app, "Bea", Period);
        assertTrue(beaPeriod.getReminderTrigger() instanceof RemindersManager.ReminderTriggerIntelligentDaysBefore);
        assertTrue(beaPeriod.isRepeating());
        assertTrue(app.getSharedPreferences("lorvivel_integration", 0).getBoolean("intelligent_reminders_enabled", false));

        screen.findViewById(R.id.viewReminderPeriod).findViewById(R.id.btnDaysBeforePlus).performClick();
        screen.findViewById(R.id.viewReminderOvulation).findViewById(R.id.toggleReminder).performClick();
        screen.findViewById(R.id.viewReminderDailyPill).findViewById(R.id.txtTimeOfDay).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();

        assertEquals(4, settings(app, "Anna", Period).getDaysBefore());
        assertTrue(settings(app, "Anna", Ovulation).isActive());
        assertEquals("{\"type\":\"intelligent_time\",\"time_of_day_hour\":21,\"time_of_day_minute\":5}",
                settings(app, "Anna", DailyPill).getReminderTrigger().toString());
        Intent schedule = ReminderTestSupport.startedService(app, RemindersService.class);
        assertEquals("Anna", schedule.getStringExtra("user_name"));
        assertNull(schedule.getStringExtra("reminder_type_name"));

        // later visits leave the stored triggers alone
        ReminderTestSupport.reminder(app, "Bea", Period, new RemindersManager.ReminderTriggerTime(7, 0), 2);
        Robolectric.buildActivity(RemindersActivity.class, new Intent(app, RemindersActivity.class)).setup();
        assertFalse(settings(app, "Bea", Period).getReminderTrigger() instanceof RemindersManager.ReminderTriggerIntelligentDaysBefore);
    }
}
