package com.pridevex.mydays;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The home-screen widget in its normal size: the text widget (style 0) or the clock widget
 * (style 3). setwidgetuser configures each new one; UpdateWidgets draws it.
 */
public class MyDaysWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            UpdateWidgets.updateFromPref(context, appWidgetManager, appWidgetId, null);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            UpdateWidgets.deleteTitlePref(context, appWidgetId);
        }
    }
}
