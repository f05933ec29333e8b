package com.pridevex.mydays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class startadTest {

    @Test
    public void launcherShowsTheInfoOnceAndEndsOnTheCalendarOfThisMonth() throws Exception {
        StringBuilder log = new StringBuilder();
        Activity screen = AppStartSupport.launch(log);
        assertEquals("started startad\npressed the info screen's button\nstarted datepicker\n", log.toString());
        assertTrue(screen instanceof datepicker);

        Calendar today = Calendar.getInstance();
        assertEquals(AppStartSupport.monthTitle((datepicker) screen, today), AppStartSupport.shownTitle(screen));
        // weeks start on Monday: the 1st sits in its weekday's column, and never in the first cell
        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int column = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        List<CalendarDayView> cells = AppStartSupport.cells(screen);
        int offset = column == 0 ? 7 : column;
        for (int day = 1; day <= today.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            CalendarDayView cell = cells.get(offset + day - 1);
            assertTrue(cell.isDayActive());
            assertEquals(String.valueOf(day), cell.getText().toString());
            assertEquals(day == today.get(Calendar.DAY_OF_MONTH), cell.isToday());
        }
        assertEquals(false, cells.get(offset - 1).isDayActive());

        // later starts skip the info screen
        log.setLength(0);
        assertTrue(AppStartSupport.launch(log) instanceof datepicker);
        assertEquals("started startad\nstarted datepicker\n", log.toString());
    }
}
