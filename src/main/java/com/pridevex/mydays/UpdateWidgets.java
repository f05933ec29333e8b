package com.pridevex.mydays;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Draws the home-screen widgets. Each widget shows one user table in one style, kept in prefs as
 * the table name followed by the style digit (setwidgetuser saves it): 0 text widget (next
 * period and ovulation), 1 period countdown, 2 ovulation countdown (the mini widgets), 3 clock
 * widget. Started with the extras "widgettableid" (the table whose data changed) and "provider"
 * (-1 for every widget, or the id of one widget), it redraws the widgets concerned and stops.
 */
public class UpdateWidgets extends Service {
    private static final String TAG = "UpdateWidgets";
    private static final String PREFS_NAME = "com.pridevex.mydays.widgets";
    private static final String PREF_PREFIX_KEY = "widget_";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tableName = null;
        int provider = -1;
        if (intent != null) {
            tableName = intent.getStringExtra("widgettableid");
            provider = intent.getIntExtra("provider", -1);
        }
        Log.d(TAG, "onStartCommand: table " + tableName + " provider " + provider);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        if (provider != -1) {
            updateFromPref(this, appWidgetManager, provider, null);
        } else {
            for (Class<?> providerClass : new Class<?>[]{MyDaysWidgetProvider.class, MyDaysMiniWidgetProvider.class}) {
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, providerClass));
                for (int appWidgetId : appWidgetIds) {
                    updateFromPref(this, appWidgetManager, appWidgetId, tableName);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Redraws one widget from its saved pref; skipped when it has none yet (not configured),
     * shows another table than onlyTable (null: any table) or a user that was deleted.
     */
    static void updateFromPref(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String onlyTable) {
        String titlePref = loadTitlePref(context, appWidgetId);
        if (titlePref == null || titlePref.length() < 2) {
            return;
        }
        String tableName = titlePref.substring(0, titlePref.length() - 1);
        int style = Character.digit(titlePref.charAt(titlePref.length() - 1), 10);
        if ((onlyTable != null && !onlyTable.equals(tableName)) || !userExists(context, tableName)) {
            return;
        }
        updateAppWidget(context, appWidgetManager, appWidgetId, tableName, style);
    }

    /**
     * Looks the table up without opening it: a DBHelper of a deleted user would create her again.
     * Default_User can't be deleted.
     */
    private static boolean userExists(Context context, String tableName) {
        DBHelper dbHelper = new DBHelper(context, "Default_User");
        Cursor cursor = dbHelper.listTables2();
        boolean exists = false;
        while (cursor != null && cursor.moveToNext()) {
            exists |= tableName.equals(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        dbHelper.close();
        return exists;
    }

    /**
     * Saves the table name plus style digit shown by one widget.
     */
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_PREFIX_KEY + appWidgetId, text).commit();
    }

    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
    }

    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(PREF_PREFIX_KEY + appWidgetId).commit();
    }

    /**
     * Draws one widget for tableName in the given style and lets a tap open the calendar of that
     * table.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String tableName, int style) {
        DBHelper dbHelper = new DBHelper(context, tableName);
        String langstring = ChrisClasses.loadlanguage(dbHelper.GetLanguage(context.getResources()), context.getResources());
        dbHelper.close();

        // Both calls also leave the predicted dates in ChrisClasses.nextperiodestr and
        // nexteisprungstr; the ovulation call runs last, and both are recomputed from the same
        // table, so the two dates read below belong to this table.
        int periodInDays = ChrisClasses.GetNextPeriodInDays(context, tableName);
        int ovulationInDays = ChrisClasses.GetNextOvulationInDays(context, tableName);
        String userName = tableName.replace("_", " ");

        RemoteViews views;
        switch (style) {
            case 1:
            case 2:
                views = new RemoteViews(context.getPackageName(), R.layout.widget_mini);
                int inDays = (style == 1) ? periodInDays : ovulationInDays;
                views.setTextViewText(R.id.widget_days, inDays < 0 ? "-" : String.valueOf(inDays));
                views.setTextViewText(R.id.widget_label, ChrisClasses.GetXmlNr(style == 1 ? "nextp" : "ovulat", langstring, 0));
                views.setTextViewText(R.id.widget_user, userName);
                break;
            case 3:
                views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
                views.setTextViewText(R.id.widget_user, userName);
                views.setTextViewText(R.id.widget_line1, ChrisClasses.GetXmlNr("list_nperiod", langstring, 0) + " "
                        + formatDate(ChrisClasses.nextperiodestr, langstring));
                break;
            default:
                views = new RemoteViews(context.getPackageName(), R.layout.widget_text);
                views.setTextViewText(R.id.widget_user, userName);
                views.setTextViewText(R.id.widget_line1, ChrisClasses.GetXmlNr("list_nperiod", langstring, 0) + " "
                        + formatDate(ChrisClasses.nextperiodestr, langstring));
                views.setTextViewText(R.id.widget_line2, ChrisClasses.GetXmlNr("list_novulate", langstring, 0) + " "
                        + formatDate(ChrisClasses.nexteisprungstr, langstring));
                break;
        }

        Intent intent = new Intent(context, datepicker.class);
        intent.putExtra("db_table", tableName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, pendingFlags);
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * "yyyy-MM-dd" as day and month name, e.g. "14 March"; the no-period text when empty.
     */
    private static String formatDate(String date, String langstring) {
        if (date == null || date.length() < 10) {
            return ChrisClasses.GetXmlNr("list_noperiodfound", langstring, 0);
        }
        int month = Integer.parseInt(date.substring(5, 7));
        int day = Integer.parseInt(date.substring(8, 10));
        return day + " " + ChrisClasses.StrMonth(month, langstring);
    }
}
