/*
 * Reminder view whose content lets the user choose how many days ahead the reminder fires, from 1
 * to 8. The number in the text view is the working value: both buttons read it, step it, store it
 * in the settings and notify the base view.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class IntelligentReminderViewDaysBefore extends IntelligentReminderView {

    private static final int MIN_DAYS_BEFORE = 1;
    private static final int MAX_DAYS_BEFORE = 8;

    private ImageButton btnDaysBeforeMinus;
    private TextView txtDaysBefore;
    private ImageButton btnDaysBeforePlus;

    public IntelligentReminderViewDaysBefore(Context context, AttributeSet attrs) {
        super(context, attrs);

        btnDaysBeforeMinus = findViewById(R.id.btnDaysBeforeMinus);
        txtDaysBefore = findViewById(R.id.txtDaysBefore);
        btnDaysBeforePlus = findViewById(R.id.btnDaysBeforePlus);

        // Example: at 3 a tap gives 2, writes 2 to the settings and the text, and reports an edit;
        // at 1 the tap does nothing.
        btnDaysBeforeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int daysBefore = Integer.parseInt(txtDaysBefore.getText().toString());
                if (daysBefore > MIN_DAYS_BEFORE) {
                    daysBefore--;
                    getReminderSettings().setDaysBefore(daysBefore);
                    txtDaysBefore.setText(String.valueOf(daysBefore));
                    setButtonsEnabled();
                    notifyReminderUpdated(false);
                }
            }
        });
        btnDaysBeforePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int daysBefore = Integer.parseInt(txtDaysBefore.getText().toString());
                // At 8 the tap is ignored; the dimmed plus button still receives clicks, so this
                // check alone keeps the upper bound.
                if (daysBefore < MAX_DAYS_BEFORE) {
                    daysBefore++;
                    getReminderSettings().setDaysBefore(daysBefore);
                    txtDaysBefore.setText(String.valueOf(daysBefore));
                    setButtonsEnabled();
                    notifyReminderUpdated(false);
                }
            }
        });
    }

    @Override
    public void setReminderSettings(RemindersManager.ReminderSettings reminderSettings) {
        super.setReminderSettings(reminderSettings);
        // Base settings are applied first, which leaves isInitializingView false; the text must be
        // set before setButtonsEnabled, which reads it back.
        txtDaysBefore.setText(String.valueOf(reminderSettings.getDaysBefore()));
        setButtonsEnabled();
    }

    private void setButtonsEnabled() {
        int daysBefore = Integer.parseInt(txtDaysBefore.getText().toString());
        // Buttons are dimmed to 0.3 alpha at the bounds rather than disabled; for example, at 1
        // minus is dimmed while plus stays at full alpha.
        if (daysBefore > MIN_DAYS_BEFORE) {
            btnDaysBeforeMinus.setAlpha(1.0f);
        } else {
            btnDaysBeforeMinus.setAlpha(0.3f);
        }
        if (daysBefore < MAX_DAYS_BEFORE) {
            btnDaysBeforePlus.setAlpha(1.0f);
        } else {
            btnDaysBeforePlus.setAlpha(0.3f);
        }
    }

    @Override
    protected int getReminderContentLayoutId() {
        return R.layout.view_reminder_settings_days_before;
    }
}
