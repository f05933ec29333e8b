package com.pridevex.mydays;

import static com.pridevex.mydays.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    private static int nextId = 100;

    /** The launcher places a widget of a provider whose minimum width is minWidthDp. */
    private static int place(Class<? extends AppWidgetProvider> provider, int minWidthDp) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), provider);
        info.minWidth = (int) (minWidthDp * app().getResources().getDisplayMetrics().density);
        int id = nextId++;
        host().addBoundWidget(id, info);
        return id;
    }

    private static ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** The widget host starts setwidgetuser for a new widget; the user picks a kind and a user. */
    private static setwidgetuser configure(int widgetId, int kind, String user) {
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        i.setClass(app(), setwidgetuser.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setwidgetuser screen = open(i);
        ((Spinner) screen.findViewById(R.id.Spinner)).setSelection(kind);
        ListView users = find(screen.getWindow().getDecorView(), ListView.class, null);
        for (int p = 0; p < users.getAdapter().getCount(); p++) {
            if (user.equals(users.getAdapter().getItem(p))) {
                users.performItemClick(null, p, p);
            }
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return screen;
    }

    private static String shown(int widgetId, int viewId) {
        return ((TextView) host().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void miniWidgetShowsTheChosenUsersCountdown() {
        addRows("Eva_Lu", day(-40) + " !sp!", day(-12) + " !sp!");
        addRows("Default_User");
        int widget = place(MyDaysMiniWidgetProvider.class, 40);
        setwidgetuser screen = configure(widget, 1, "Eva Lu");
        assertEquals(text("wchoose_mini"), text(screen, R.id.header));

        int days = ChrisClasses.GetNextOvulationInDays(app(), "Eva_Lu");
        assertTrue(days >= 0);
        assertEquals(String.valueOf(days), shown(widget, R.id.widget_days));
        assertEquals(text("ovulat"), shown(widget, R.id.widget_label));
        assertEquals("Eva Lu", shown(widget, R.id.widget_user));

        // Eva is deleted: her widget's update doesn't create her again
        DBHelper db = db("Default_User");
        db.DropTable("Eva_Lu");
        db.close();
        new MyDaysMiniWidgetProvider().onUpdate(app(), AppWidgetManager.getInstance(app()), new int[]{widget});
        assertFalse(tables().contains("Eva_Lu"));
    }

    @Test
    public void textWidgetShowsTheUsersDatesAndFollowsTheirChanges() {
        addRows("Eva", day(-12) + " !sp!");
        int widget = place(MyDaysWidgetProvider.class, 250);
        setwidgetuser screen = configure(widget, 0, "Eva");
        assertEquals(text("wchoose"), text(screen, R.id.header));
        String before = shown(widget, R.id.widget_line1);
        assertTrue(before.startsWith(text("list_nperiod") + " "));
        assertEquals("Eva", shown(widget, R.id.widget_user));

        DBHelper db = db("Eva");
        db.SetCycleLength(35);
        db.SetAutoCalc(0);
        db.close();
        leave(clickAndOpen(openPreferences("Eva"), R.id.pref_change_colors));
        Intent refresh = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(UpdateWidgets.class, refresh).create().startCommand(0, 1);
        String after = shown(widget, R.id.widget_line1);
        assertNotEquals(before, after);

        addRows("Eva", day(-1) + " !sp!");
        new MyDaysWidgetProvider().onUpdate(app(), AppWidgetManager.getInstance(app()), new int[]{widget});
        String next = day(34);
        assertEquals(text("list_nperiod") + " " + Integer.parseInt(next.substring(8)) + " "
                + ChrisClasses.StrMonth(Integer.parseInt(next.substring(5, 7)), lang()), shown(widget, R.id.widget_line1));
    }
}
