package com.pridevex.mydays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CycleUtilsTest {

    private static String daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private static void startPeriod(Context ctx, String user, int daysFromToday) {
        DBHelper db = new DBHelper(ctx, user);
        db.createRow(daysFromToday(daysFromToday) + " !sp!", "", "", "");
        db.close();
    }

    @Test
    public void predictsNextPeriodAndOvulationFromAveragedStarts() {
        Context ctx = RuntimeEnvironment.getApplication();
        // gaps of 30 and 32 days average to 31
        startPeriod(ctx, "Cara", -72);
        startPeriod(ctx, "Cara", -42);
        startPeriod(ctx, "Cara", -10);

        assertEquals(31, ChrisClasses.GetCycleLength(ctx, "Cara"));
        assertEquals(21, ChrisClasses.GetNextPeriodInDays(ctx, "Cara"));
        // ovulation candidates: last start + 16 (half of 31, rounded), then every 31 days
        assertEquals(6, ChrisClasses.GetNextOvulationInDays(ctx, "Cara"));

        CycleUtils cycle = new CycleUtils(ctx, "Cara");
        assertEquals(daysFromToday(21), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cycle.getNextPeriodDate().getTime()));
    }

    @Test
    public void storedCycleLengthRulesWithOneStartOrAutoCalcOff() {
        Context ctx = RuntimeEnvironment.getApplication();
        startPeriod(ctx, "Dora", -5);
        DBHelper db = new DBHelper(ctx, "Dora");
        db.SetCycleLength(25);
        db.close();
        assertEquals(25, ChrisClasses.GetCycleLength(ctx, "Dora"));
        assertEquals(20, ChrisClasses.GetNextPeriodInDays(ctx, "Dora"));

        startPeriod(ctx, "Dora", -35);
        db = new DBHelper(ctx, "Dora");
        db.SetAutoCalc(0);
        db.close();
        assertEquals(25, ChrisClasses.GetCycleLength(ctx, "Dora"));

        assertEquals(-1, ChrisClasses.GetNextPeriodInDays(ctx, "Nobody"));
        assertNull(new CycleUtils(ctx, "Nobody").getNextPeriodDate());
    }

    @Test
    public void dayCountsHoldAcrossAClockChange() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 2026-03-29 has 23 hours in Berlin; the starts are still 28 days apart
            String from = "2026-03-10", to = "2026-04-07";
            assertEquals(28, ChrisClasses.datediff(from, to));
            assertEquals(28, datepicker.datediff(from, to));
            assertEquals(28, BaseActivity.datediff(from, to));
            assertEquals(28, new RepeatingAlarm().datediff(from, to));

            Context ctx = RuntimeEnvironment.getApplication();
            DBHelper db = new DBHelper(ctx, "Berta");
            db.createRow(from + " !sp!", "", "", "");
            db.createRow(to + " !sp!", "", "", "");
            db.close();
            Calendar next = new CycleUtils(ctx, "Berta").getNextPeriodDate();
            LocalDate nextDay = LocalDate.of(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH));
            assertEquals(0, ChronoUnit.DAYS.between(LocalDate.parse(to), nextDay) % 28);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
