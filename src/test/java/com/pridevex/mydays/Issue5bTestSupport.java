package com.pridevex.mydays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Shared steps of the issue 5 screen tests (password, users, list, charts, about, settings, widgets). */
final class Issue5bTestSupport {

    private Issue5bTestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app asked to start, or null. */
    static Intent started() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the screen an intent asks for, as the system would: created, started, resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The settings hub as the calendar's menu opens it for a user. */
    static PreferencesActivity openPreferences(String user) {
        Intent i = new Intent(app(), PreferencesActivity.class);
        i.putExtra("db_table", user);
        return open(i);
    }

    /** Clicks an item of a screen and runs the screen that click starts. */
    static <T extends Activity> T clickAndOpen(Activity from, int id) {
        from.findViewById(id).performClick();
        return open(started());
    }

    /** Presses a dialog's OK (positive) button; the dialog hands the click on through the looper. */
    static void yes(android.app.AlertDialog dialog) {
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String lang() {
        return ChrisClasses.loadlanguage("en", app().getResources());
    }

    static String text(String key) {
        return ChrisClasses.GetXmlNr(key, lang(), 0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String day(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** Stores day rows ("yyyy-MM-dd !xx![ value]") the way the calendar's day actions do. */
    static void addRows(String user, String... rows) {
        DBHelper db = new DBHelper(app(), user);
        for (String row : rows) {
            db.createRow(row, "", "", "");
        }
        db.close();
    }

    static DBHelper db(String user) {
        return new DBHelper(app(), user);
    }

    /** The first view under root that is of the given type and, when text is given, shows it. */
    static <V extends View> V find(View root, Class<V> type, String text) {
        if (type.isInstance(root) && (text == null
                || (root instanceof TextView && text.equals(((TextView) root).getText().toString())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
