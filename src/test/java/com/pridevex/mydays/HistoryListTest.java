package com.pridevex.mydays;

import static com.pridevex.mydays.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    static datepicker calendar;

    /** The list as the calendar's menu opens it for a user. */
    static showlist openList(String user) {
        calendar = calendar(user);
        return fromMenu(calendar, R.id.menu_item_chart);
    }

    private static void addEvasDays() {
        addRows("Eva", day(-30) + " !sp!", day(-26) + " !ep!", day(-4) + " !hs!", day(-3) + " !ba! 36.500",
                day(-2) + " !we! 60.0", day(-1) + " !no! headache", day(-1) + " !tp!");
    }

    /** Picks one entry of the list's selection dialog and opens the list it restarts with. */
    private static showlist filter(showlist list, int button) {
        shadowOf(list).clickMenuItem(showlist.TWO_ID);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        assertTrue(list.isFinishing());
        return open(started());
    }

    @Test
    public void calendarMenuShowsTheHistoryFiltersItAndMailsIt() {
        addEvasDays();
        showlist list = openList("Eva");
        String top = text("list_dayincycle") + " " + calendar.actdayofcycle + "\n";
        assertFalse(calendar.actdayofcycle.isEmpty());
        assertTrue(text(list, R.id.output_top).startsWith(top));
        assertEquals(day(-1) + "  Took pill\n" + day(-1) + "  :headache\n" + day(-2) + "  Weight 132.3lbs\n"
                + day(-3) + "  Basal temp. 97.70F\n" + day(-4) + "  Had sex\n" + day(-26) + "  Period end\n"
                + day(-30) + "  Period start\n", text(list, R.id.output));

        showlist starts = filter(list, R.id.scl_sp);
        assertEquals(day(-30) + "  Period start\n", text(starts, R.id.output));
        assertTrue(text(starts, R.id.output_top).startsWith(top));

        shadowOf(starts).clickMenuItem(showlist.ONE_ID);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Eva - My Days - Period Tracker", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(day(-30) + "  Period start\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachFilterKeepsOnlyItsKindOfEntry() {
        addEvasDays();
        showlist list = openList("Eva");
        int[] buttons = {R.id.scl_ep, R.id.scl_tp, R.id.scl_hs, R.id.scl_ba, R.id.scl_no, R.id.scl_all};
        String[] shown = {day(-26) + "  Period end\n", day(-1) + "  Took pill\n", day(-4) + "  Had sex\n",
                day(-3) + "  Basal temp. 97.70F\n", day(-1) + "  :headache\n", text(list, R.id.output)};
        for (int i = 0; i < buttons.length; i++) {
            list = filter(list, buttons[i]);
            assertEquals(shown[i], text(list, R.id.output));
        }
    }

    @Test
    public void userWithoutPeriodsIsToldSo() {
        showlist list = openList("Nobody");
        assertTrue(text(list, R.id.output_top).startsWith("Day of cycle: No period found\n"));
    }
}
