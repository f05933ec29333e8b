package com.pridevex.mydays;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void keepsEachUsersDayEntriesApart() {
        Context ctx = RuntimeEnvironment.getApplication();
        DBHelper anna = new DBHelper(ctx, "Anna");
        anna.createRow("2026-03-04 !sp!", "", "", "");
        anna.close();

        DBHelper again = new DBHelper(ctx, "Anna");
        Cursor c = again.SearchRows("startp LIKE '%!sp!%'");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("2026-03-04 !sp!", c.getString(c.getColumnIndexOrThrow("startp")));
        c.close();
        again.close();

        DBHelper bea = new DBHelper(ctx, "Bea");
        Cursor none = bea.SearchRows("startp LIKE '%!sp!%'");
        assertEquals(0, none.getCount());
        none.close();
        bea.close();
    }

    @Test
    public void prefsRowStartsWithDefaultsAndKeepsTaggedSettings() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), "Default_User");
        assertEquals("28", db.GetCycleLength());
        assertEquals(1, db.GetAutoCalc());
        db.SetCycleLength(31);
        db.SavePrefs("weightlbs", "1");
        assertEquals("31", db.GetCycleLength());
        assertEquals("1", db.LoadPrefs("weightlbs", "0"));
        assertEquals("x", db.LoadPrefs("missing", "x"));
        db.close();
    }
}
