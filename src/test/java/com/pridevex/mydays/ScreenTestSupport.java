package com.pridevex.mydays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Shared steps of the screen tests (password, users, list, charts, about, settings, widgets). */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    static android.app.Application app() {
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

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** The user comes back to a screen that another one had covered. */
    static void comeBackTo(Activity screen) {
        CONTROLLERS.get(screen).pause().stop().restart().start().resume();
        idle();
    }

    /** The user leaves a screen with the back key. */
    static void leave(Activity screen) {
        CONTROLLERS.get(screen).pause().stop().destroy();
        idle();
    }

    /** Runs the screen an intent asks for, as the system would: created, started, resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            idle();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The calendar of a user, as the home screen or the user list opens it. */
    static datepicker calendar(String user) {
        Intent i = new Intent(app(), datepicker.class);
        i.putExtra("db_table", user);
        datepicker calendar = Robolectric.buildActivity(datepicker.class, i).setup().get();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return calendar;
    }

    /** Picks an item of the calendar's options menu and runs the screen it starts. */
    static <T extends Activity> T fromMenu(datepicker calendar, int item) {
        shadowOf(calendar).clickMenuItem(item);
        return open(started());
    }

    /** The settings hub as the calendar's menu opens it for a user. */
    static PreferencesActivity openPreferences(String user) {
        return fromMenu(calendar(user), R.id.menu_item_preferences);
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

    /** The users' tables, read without opening any of them. */
    static List<String> tables() {
        DBHelper db = db("Default_User");
        Cursor c = db.listTables2();
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        db.close();
        return names;
    }

    static DBHelper db(String user) {
        return new DBHelper(app(), user);
    }

    /** Every view under root of the given type, in layout order. */
    static <V extends View> List<V> findAll(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first view under root of the given type that, when text is given, shows that text. */
    static <V extends View> V find(View root, Class<V> type, String text) {
        for (V view : findAll(root, type)) {
            if (text == null || (view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
                return view;
            }
        }
        return null;
    }
}
