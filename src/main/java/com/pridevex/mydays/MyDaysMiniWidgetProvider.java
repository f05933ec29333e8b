package com.pridevex.mydays;

/**
 * The mini home-screen widget: the period countdown (style 1) or the ovulation countdown
 * (style 2). setwidgetuser tells it from the normal one by its smaller minimum width.
 */
public class MyDaysMiniWidgetProvider extends MyDaysWidgetProvider {
}
