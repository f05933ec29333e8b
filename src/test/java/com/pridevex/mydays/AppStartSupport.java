package com.pridevex.mydays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The program's start under Robolectric, shared by the start (MyDaysStart) and the tests: the
 * launcher is started as Android starts it, and every activity it starts is built and resumed in
 * turn.
 */
final class AppStartSupport {

    static final String DEFAULT_USER = "Default_User";

    private AppStartSupport() {
    }

    static String daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * Stores period starts days ago for the user, as the calendar's day menu stores them
     * ("yyyy-MM-dd !sp!"), unless the user has period starts already.
     */
    static void storePeriodStartsUnlessAny(String user, int... daysAgo) {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), user);
        Cursor c = db.SearchRows("startp LIKE '%!sp!%'");
        boolean any = c.getCount() > 0;
        c.close();
        if (!any) {
            for (int d : daysAgo) {
                db.createRow(daysFromToday(-d) + " !sp!", "", "", "");
            }
        }
        db.close();
    }

    /** Runs the work posted to the main thread, including the next ~second of delayed work. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** AsyncTasks handed to their executor and not yet finished. */
    private static final AtomicInteger runningTasks = new AtomicInteger();

    /**
     * Lets settle() know when the app's AsyncTasks are done: they still run one after the other on
     * AsyncTask's own background threads, counted on the way. Robolectric drops this after each
     * test.
     */
    static void countAsyncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * For a screen test's @Rule: the consent fetch and other AsyncTasks that a test starts end
     * within it, so none hands its result to the main thread while the next test is starting.
     */
    static TestRule asyncTasksEndWithTheirTest() {
        return new ExternalResource() {
            @Override
            protected void before() {
                countAsyncTasks();
            }

            @Override
            protected void after() {
                settle();
            }
        };
    }

    /**
     * Runs the posted work until the app's AsyncTasks (the consent fetch, the ad configuration)
     * have finished in the background and their results have been handed to the main thread.
     */
    static void settle() {
        for (int i = 0; i < 600; i++) {
            idle();
            if (runningTasks.get() == 0) break;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** The calendar as a device shows it: created, started, resumed, its posted work run. */
    static ActivityController<datepicker> openCalendar() {
        countAsyncTasks();
        ActivityController<datepicker> c = Robolectric.buildActivity(datepicker.class).setup();
        settle();
        return c;
    }

    /** The 42 day cells of the calendar, in grid order. */
    static List<CalendarDayView> cells(Activity a) {
        List<CalendarDayView> out = new ArrayList<>();
        collectCells(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectCells(View v, List<CalendarDayView> out) {
        if (v instanceof CalendarDayView) out.add((CalendarDayView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectCells(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The cell of the shown month (not of the days around it) that shows this day. */
    static CalendarDayView cell(Activity a, int day) {
        for (CalendarDayView v : cells(a)) {
            if (v.isDayActive() && v.getText().toString().equals(String.valueOf(day))) return v;
        }
        throw new AssertionError("no day " + day);
    }

    /** The calendar's month title for c, as datepicker writes it: "December '26". */
    static String monthTitle(datepicker a, Calendar c) {
        return ChrisClasses.StrMonth(c.get(Calendar.MONTH) + 1, a.langstring) + " '" + (c.get(Calendar.YEAR) % 1000);
    }

    static String shownTitle(Activity a) {
        return ((TextView) a.findViewById(R.id.currMonth)).getText().toString();
    }

    /**
     * Turns the calendar with its previous / next buttons to the month of the day daysFromToday
     * away, and returns that day's cell.
     */
    static CalendarDayView showDay(datepicker a, int daysFromToday) {
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DATE, daysFromToday);
        Calendar probe = Calendar.getInstance();
        probe.add(Calendar.MONTH, -24);
        int shown = -1, wanted = -1;
        for (int i = 0; i <= 48; i++, probe.add(Calendar.MONTH, 1)) {
            if (monthTitle(a, probe).equals(shownTitle(a))) shown = i;
            if (probe.get(Calendar.YEAR) == target.get(Calendar.YEAR) && probe.get(Calendar.MONTH) == target.get(Calendar.MONTH)) wanted = i;
        }
        for (; shown < wanted; shown++) a.findViewById(R.id.nextMonth).performClick();
        for (; shown > wanted; shown--) a.findViewById(R.id.prevMonth).performClick();
        return cell(a, target.get(Calendar.DAY_OF_MONTH));
    }

    /** The rows of the user's table whose startp matches the LIKE pattern. */
    static List<String> rows(String user, String like) {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), user);
        Cursor c = db.SearchRows("startp LIKE '" + like + "'");
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow("startp")));
        c.close();
        db.close();
        return out;
    }

    /**
     * Starts the launcher activity of the manifest's MAIN/LAUNCHER entry and follows the
     * activities started from it, each built and resumed in turn while the one before is paused,
     * stopped and, when it finished, destroyed. The first-start info screen (startad) waits for its
     * button; it is pressed as the user would. Returns the activity the start ends on.
     */
    static Activity launch(StringBuilder log) throws ClassNotFoundException {
        countAsyncTasks();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> current = null;
        while (intent != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (log != null) log.append("started ").append(cls.getSimpleName()).append('\n');
            if (current != null) current.pause();
            ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
            if (current != null) {
                current.stop();
                if (current.get().isFinishing()) current.destroy();
            }
            current = next;
            settle();
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null && current.get() instanceof startad && !current.get().isFinishing()) {
                if (log != null) log.append("pressed the info screen's button\n");
                current.get().findViewById(R.id.adButton).performClick();
                intent = shadowOf(app).getNextStartedActivity();
            }
            while (intent != null && intent.getComponent() == null) {
                if (log != null) log.append("not followed: ").append(intent).append('\n');
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        return current == null ? null : current.get();
    }

    /**
     * The texts of the visible text views under root, in screen order; the texts of a horizontal
     * row (a month bar, a week of days) share one line.
     */
    static String screenTexts(View root) {
        StringBuilder out = new StringBuilder();
        appendTexts(root, out);
        return out.toString();
    }

    private static void appendTexts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.append(t.toString().trim()).append('\n');
            return;
        }
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        boolean row = g instanceof LinearLayout && ((LinearLayout) g).getOrientation() == LinearLayout.HORIZONTAL;
        StringBuilder inner = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) appendTexts(g.getChildAt(i), inner);
        if (row && inner.length() > 0) {
            out.append(inner.toString().trim().replace('\n', '\t')).append('\n');
        } else {
            out.append(inner);
        }
    }
}
