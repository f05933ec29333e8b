package com.pridevex.mydays;

import static com.pridevex.mydays.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    private static List<String> shown(listdatabases users) {
        ListView list = find(users.getWindow().getDecorView(), ListView.class, null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    private static AlertDialog addUser(listdatabases users, String typed) {
        shadowOf(users).clickMenuItem(listdatabases.ONE_ID);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.api_edit);
        name.setText("");
        for (char ch : typed.toCharArray()) {
            name.append(String.valueOf(ch));
        }
        return dialog;
    }

    private static void longPress(listdatabases users, String name) {
        ListView list = find(users.getWindow().getDecorView(), ListView.class, null);
        list.getOnItemLongClickListener().onItemLongClick(list, null, shown(users).indexOf(name), 0);
    }

    @Test
    public void settingsListAddsSwitchesAndDeletesUsers() {
        listdatabases users = clickAndOpen(openPreferences("Default_User"), R.id.pref_user_management);
        assertEquals(List.of("Default User"), shown(users));

        yes(addUser(users, "Anna Maria"));
        yes(addUser(users, "Bea"));
        assertEquals(List.of("Anna Maria", "Bea", "Default User"), shown(users));
        assertTrue(tables().contains("Anna_Maria"));

        longPress(users, "Bea");
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("Anna Maria", "Default User"), shown(users));
        assertFalse(tables().contains("Bea"));

        ListView list = find(users.getWindow().getDecorView(), ListView.class, null);
        list.performItemClick(null, 0, 0);
        Intent open = started();
        assertEquals(datepicker.class.getName(), open.getComponent().getClassName());
        assertEquals("Anna_Maria", open.getStringExtra("db_table"));
        assertTrue(users.isFinishing());
    }

    @Test
    public void userNamesAreLettersAndSpacesAndTheOpenAndDefaultUserStay() {
        addRows("Cara", day(0) + " !sp!");
        addRows("Default_User");
        listdatabases users = clickAndOpen(openPreferences("Cara"), R.id.pref_user_management);

        AlertDialog dialog = addUser(users, "Ann_1-é");
        assertEquals("Ann", ((EditText) dialog.findViewById(R.id.api_edit)).getText().toString());
        ((EditText) dialog.findViewById(R.id.api_edit)).setText("   ");
        yes(dialog);
        assertEquals(users.getString(R.string.cant_create_user_with_empty_name), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Cara", "Default User"), shown(users));

        longPress(users, "Cara");
        assertEquals(users.getString(R.string.cant_delete_current_user), ShadowToast.getTextOfLatestToast());
        longPress(users, "Default User");
        assertEquals(users.getString(R.string.cant_delete_default_user), ShadowToast.getTextOfLatestToast());
        assertTrue(tables().containsAll(List.of("Cara", "Default_User")));
    }
}
