package com.pridevex.mydays;

import static com.pridevex.mydays.ReminderTestSupport.idle;
import static com.pridevex.mydays.ReminderTestSupport.settings;
import static com.pridevex.mydays.RemindersManager.ReminderType.DailyPill;
import static com.pridevex.mydays.RemindersManager.ReminderType.Period;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The calendar's reminder dialogs: the first logged period's dialogs switch the period reminder
 * on; logging a period end or a pill offers the reminder hook.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarReminderDialogsTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    private static final int START_PERIOD = 0;
    private static final int END_PERIOD = 1;
    private static final int TOOK_PILL = 3;

    private Application app;
    private datepicker calendar;

    @Before
    public void setUp() throws Exception {
        ReminderTestSupport.localTime(12, 0);
        ReminderTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
        calendar = Robolectric.buildActivity(datepicker.class,
                new Intent(app, datepicker.class).putExtra("db_table", "Anna")).setup().get();
        idle();
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        ReminderTestSupport.restore();
    }

    /** Taps today on the calendar and picks an item of its day menu. */
    private void logToday(int item) {
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        dayView(calendar.getWindow().getDecorView(), today).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static View dayView(View v, String day) {
        if (v instanceof CalendarDayView && day.equals(((CalendarDayView) v).getText().toString())
                && "0".equals(String.valueOf(((CalendarDayView) v).getHint()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = dayView(((ViewGroup) v).getChildAt(i), day);
                if (found != null) return found;
            }
        }
        return null;
    }

    private DialogFragment hook() {
        return (DialogFragment) calendar.getSupportFragmentManager().findFragmentByTag("reminder_hook_fragment");
    }

    @Test
    public void firstPeriodDialogsSwitchOnThePeriodReminder() {
        logToday(START_PERIOD);
        Dialog cycle = ShadowDialog.getLatestDialog();
        cycle.findViewById(R.id.ok_thanks).performClick();
        Dialog reminders = ShadowDialog.getLatestDialog();

        RemindersManager.ReminderSettings period = settings(app, "Anna", Period);
        assertTrue(period.isActive());
        assertTrue(period.getReminderTrigger() instanceof RemindersManager.ReminderTriggerIntelligentDaysBefore);
        assertEquals(3, period.getDaysBefore());
        assertTrue(period.isRepeating());
        Intent schedule = ReminderTestSupport.startedService(app, RemindersService.class);
        assertEquals("Period", schedule.getStringExtra("reminder_type_name"));
        assertEquals("Anna", schedule.getStringExtra("user_name"));

        reminders.findViewById(R.id.ok_thanks).performClick();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindersActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Anna", screen.getStringExtra("db_table"));
    }

    @Test
    public void periodHookKeepsItsTypeWhenTheCalendarIsRecreated() {
        ActivityController<datepicker> screen = Robolectric.buildActivity(datepicker.class,
                new Intent(app, datepicker.class).putExtra("db_table", "Anna")).setup();
        calendar = screen.get();
        idle();
        logToday(END_PERIOD);
        calendar = screen.recreate().get();
        idle();
        assertEquals(app.getString(R.string.reminder_hook_title_period), ((TextView) hook().getDialog()
                .findViewById(R.id.txtReminderHookTitle)).getText().toString());
    }

    @Test
    public void periodEndHookOpensThatUsersRemindersAndPillHookCanBeTurnedDown() {
        // the reminders screen has been opened before
        Robolectric.buildActivity(RemindersActivity.class, new Intent(app, RemindersActivity.class).putExtra("db_table", "Anna")).setup();
        logToday(END_PERIOD);
        assertEquals(app.getString(R.string.reminder_hook_title_period), ((TextView) hook().getDialog()
                .findViewById(R.id.txtReminderHookTitle)).getText().toString());
        hook().getDialog().findViewById(R.id.btnYesPlease).performClick();
        idle();
        Intent yes = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindersActivity.class.getName(), yes.getComponent().getClassName());
        ActivityController<RemindersActivity> screen = Robolectric.buildActivity(RemindersActivity.class, yes).setup();
        assertTrue(settings(app, "Anna", Period).isActive());
        // switched on once: turned off on the screen, it stays off
        screen.get().findViewById(R.id.viewReminderPeriod).findViewById(R.id.toggleReminder).performClick();
        screen.pause().resume();
        assertFalse(settings(app, "Anna", Period).isActive());
        assertFalse(settings(app, "Default_User", Period).isActive());

        logToday(TOOK_PILL);
        assertEquals(app.getString(R.string.reminder_hook_title_daily_pill), ((TextView) hook().getDialog()
                .findViewById(R.id.txtReminderHookTitle)).getText().toString());
        hook().getDialog().findViewById(R.id.btnNoThanks).performClick();
        idle();
        assertFalse(settings(app, "Anna", DailyPill).shouldShowReminderHook());
        logToday(TOOK_PILL); // removes the entry
        logToday(TOOK_PILL);
        assertNull(hook());
    }
}
