/*
 * Reminder view whose content shows the reminder's time of day and opens a time picker when
 * tapped. A picked time replaces the trigger in the shared settings with a new intelligent time
 * trigger, refreshes the label and reports an edit to the base view.
 */
package com.pridevex.mydays;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

public class IntelligentReminderViewTime extends IntelligentReminderView {

    private TextView txtTimeOfDay;


    public IntelligentReminderViewTime(Context context, AttributeSet attrs) {
        super(context, attrs);

        txtTimeOfDay = findViewById(R.id.txtTimeOfDay);

        txtTimeOfDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReminderTime();
            }
        });

    }

    @Override
    public void setReminderSettings(RemindersManager.ReminderSettings reminderSettings) {
        super.setReminderSettings(reminderSettings);
        // The label comes from the trigger's own display string, so its format depends on the
        // trigger type stored in the settings.
        txtTimeOfDay.setText(getReminderSettings().getReminderTrigger().getDisplayString(getContext()));
    }

    void setReminderTime() {
        RemindersManager.ReminderTrigger reminderTrigger = getReminderSettings().getReminderTrigger();
        int hour, minute;
        // Any trigger that is not a ReminderTriggerTime, including none at all, opens the picker
        // at 7:00.
        if (reminderTrigger == null || !(reminderTrigger instanceof RemindersManager.ReminderTriggerTime)) {
            hour = 7;
            minute = 0;
        } else {
            RemindersManager.ReminderTriggerTime trigger = (RemindersManager.ReminderTriggerTime)getReminderSettings().getReminderTrigger();
            hour = trigger.getHour();
            minute = trigger.getMinute();
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                // User has set the time of the reminder
                RemindersManager.ReminderTriggerIntelligentTime trigger = new RemindersManager.ReminderTriggerIntelligentTime(hourOfDay, minuteOfHour);
                getReminderSettings().setReminderTrigger(trigger);
                txtTimeOfDay.setText(getReminderSettings().getReminderTrigger().getDisplayString(getContext()));
                // Reported as a non-switch edit, so reminder_updated is logged and the listener
                // receives the changed settings.
                notifyReminderUpdated(false);
            }
        }, hour, minute, DateFormat.is24HourFormat(getContext()));
        timePickerDialog.show();

    }

    @Override
    protected int getReminderContentLayoutId() {
        return R.layout.view_reminder_settings_time;
    }
}
