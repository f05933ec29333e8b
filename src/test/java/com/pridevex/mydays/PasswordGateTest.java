package com.pridevex.mydays;

import static com.pridevex.mydays.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordGateTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    private static void type(getpassword login, String pw) {
        ((EditText) login.findViewById(R.id.pw)).setText(pw);
        login.findViewById(R.id.ok).performClick();
    }

    @Test
    public void passwordSetInSettingsLocksTheCalendarUntilItIsTyped() {
        setpassword set = clickAndOpen(openPreferences("Default_User"), R.id.pref_set_password);
        ((EditText) set.findViewById(R.id.pw1)).setText("Blue 42");
        ((EditText) set.findViewById(R.id.pw2)).setText("Blue 42");
        set.findViewById(R.id.ok).performClick();
        assertTrue(set.isFinishing());

        Robolectric.buildActivity(datepicker.class).setup();
        Intent gate = started();
        assertEquals(getpassword.class.getName(), gate.getComponent().getClassName());
        assertEquals("Blue 42", gate.getStringExtra("password"));

        getpassword login = open(gate);
        type(login, "Blue 42");
        Intent back = started();
        assertEquals(datepicker.class.getName(), back.getComponent().getClassName());
        assertEquals("confirmed", back.getStringExtra("password"));
        assertTrue(login.isFinishing());

        Robolectric.buildActivity(datepicker.class, back).setup();
        Intent after = started();
        assertTrue(after == null || !getpassword.class.getName().equals(after.getComponent().getClassName()));
    }

    @Test
    public void loginTakesOnlyTheExactPasswordAndCanSwitchUser() {
        DBHelper db = db("Default_User");
        db.SetPassword("Blue 42");
        db.close();
        Robolectric.buildActivity(datepicker.class).setup();
        getpassword login = open(started());
        for (String wrong : new String[]{"blue 42", "Blue 42 ", "", "Blue"}) {
            type(login, wrong);
            assertEquals(text("pw_wrong"), ShadowToast.getTextOfLatestToast());
            assertNull(started());
            assertFalse(login.isFinishing());
        }

        shadowOf(login).clickMenuItem(getpassword.ONE_ID);
        Intent users = started();
        assertEquals(listdatabases.class.getName(), users.getComponent().getClassName());
        assertEquals("Default_User", users.getStringExtra("db_table"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void newPasswordMustBeTypedTwiceAlikeInLettersDigitsAndSpaces() {
        setpassword set = clickAndOpen(openPreferences("Default_User"), R.id.pref_set_password);
        EditText pw1 = (EditText) set.findViewById(R.id.pw1);
        EditText pw2 = (EditText) set.findViewById(R.id.pw2);
        pw1.setText("Ab 1");
        pw1.append("é");
        pw1.append("_");
        pw2.setText("Ab 1!");
        assertEquals("Ab 1", pw1.getText().toString());
        assertEquals("", pw2.getText().toString());

        pw2.setText("ab 1");
        set.findViewById(R.id.ok).performClick();
        assertEquals(text("pref_indi_pass_wrong"), ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        DBHelper db = db("Default_User");
        assertEquals("", db.GetPassword());
        db.close();
    }
}
