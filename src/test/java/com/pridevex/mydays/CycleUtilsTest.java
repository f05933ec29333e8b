package com.pridevex.mydays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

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
}
