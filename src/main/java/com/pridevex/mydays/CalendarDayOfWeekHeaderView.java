package com.pridevex.mydays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The weekday name above one column of the calendar grid (ids cmd_door_t1..t7 in main_legende).
 * datepicker sets its text and its colour from the theme.
 */
public class CalendarDayOfWeekHeaderView extends TextView {

    public CalendarDayOfWeekHeaderView(Context context) {
        super(context);
        initView();
    }

    public CalendarDayOfWeekHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CalendarDayOfWeekHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setGravity(Gravity.CENTER);
        setSingleLine(true);
    }
}
