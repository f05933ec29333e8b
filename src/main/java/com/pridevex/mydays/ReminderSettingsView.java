/*
 * A reminder editor widget that inflates its own layout and edits one
 * RemindersManager.ReminderSettings object in place, as a compound view. setReminderSettings must
 * run before the widgets are used, because most listeners read reminderSettings directly. Each
 * edit (toggle, time picker, Lorvivel event list, days-before seek bar, repeat checkbox) writes
 * into that object. The edit then goes through notifyReminderUpdated, which logs analytics and
 * hands the same object to the registered OnReminderUpdate listener. The isInitializingView flag
 * keeps the widget updates made while loading settings from being logged as user edits, while the
 * listener is still called.
 */
package com.pridevex.mydays;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.data.PickerCallback;

import java.text.DecimalFormat;

public class ReminderSettingsView extends LinearLayout {

    /**
     * Starts true, so any notification before the first setReminderSettings skips the
     * "reminder_updated" analytics event. setReminderSettings also sets it back to true each time
     * it runs and clears it at the end.
     */
    private boolean isInitializingView = true;
    private TextView txtReminderTitle;
    private Switch toggleReminder;
    private Button btnReminderByTime;
    private AppCompatButton btnReminderByEvent;
    private TextView txtReminderValueLabel;
    private TextView txtReminderValueDesc;
    private View layoutBeforeDays;
    private TextView txtReminderDaysBefore;
    private SeekBar seekbarReminderDaysBefore;
    private AppCompatCheckBox chkReminderRepeating;
    /**
     * Overlay shown over the controls while the reminder is inactive and hidden while it is
     * active; see setReminderEnabled.
     */
    private FrameLayout layoutDisabledReminder;
    /**
     * Held by reference and mutated directly by every control, and this same object is what the
     * update listener receives.
     */
    private RemindersManager.ReminderSettings reminderSettings;
    private RelativeLayout layoutEventMissingData;
    private Button btnAddEventMissingData;
    private TextView txtMissingDataDescription;

    /**
     * Passed to LorvivelConnection.authenticate when the user continues from the description
     * dialog; stays null if setAuthenticationCallback was never called.
     */
    private AuthenticateCallback authenticationCallback;
    private OnReminderUpdate onReminderUpdateListener;


    /**
     * Called after every change, including those made while setReminderSettings populates the
     * widgets, so implementations may see repeated calls with unchanged values.
     */
    public interface OnReminderUpdate {
        void onReminderUpdated(RemindersManager.ReminderSettings reminderSettings);
    }

    public ReminderSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout into this view itself, so the findViewById lookups below search the
        // inflated children.
        inflate(context, R.layout.view_reminder_settings, this);
        setOrientation(LinearLayout.VERTICAL);

        txtReminderTitle = (TextView)findViewById(R.id.txtReminderTitle);
        toggleReminder = (Switch)findViewById(R.id.toggleReminder);
        btnReminderByTime = (Button)findViewById(R.id.btnReminderByTime);
        btnReminderByEvent = (AppCompatButton)findViewById(R.id.btnReminderByEvent);
        txtReminderValueLabel = (TextView)findViewById(R.id.txtReminderValueLabel);
        txtReminderValueDesc = (TextView)findViewById(R.id.txtReminderValueDesc);
        layoutBeforeDays = (View)findViewById(R.id.layoutBeforeDays);
        txtReminderDaysBefore = (TextView)findViewById(R.id.txtReminderDaysBefore);
        seekbarReminderDaysBefore = (SeekBar)findViewById(R.id.seekbarReminderDaysBefore);
        chkReminderRepeating = (AppCompatCheckBox)findViewById(R.id.chkReminderRepeating);
        layoutDisabledReminder = (FrameLayout)findViewById(R.id.layoutDisabledReminder);
        layoutEventMissingData = (RelativeLayout)findViewById(R.id.layoutEventMissingData);
        btnAddEventMissingData = (Button)findViewById(R.id.btnAddEventMissingData);
        txtMissingDataDescription = (TextView)findViewById(R.id.txtMissingDataDescription);

        // Fires both for user taps and for setChecked calls from setReminderSettings, so the
        // settings' active flag and the overlay stay in step either way.
        toggleReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setReminderEnabled(layoutDisabledReminder, b);
            }
        });

        // A click listener runs only for user taps and after the switch has already toggled, so
        // isChecked here is the new state and enabled/disabled is logged only for real user
        // actions.
        toggleReminder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reminderSettings != null) {
                    Bundle bundle = getReminderParamsForAnalytics();
                    if (toggleReminder.isChecked()) {
                        Analytics.logEvent(getContext(), "reminder_enabled", bundle);
                    } else {
                        Analytics.logEvent(getContext(), "reminder_disabled", bundle);
                    }
                }
            }
        });

        btnReminderByTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setReminderTime();
            }
        });
        btnReminderByEvent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setReminderByEvent();
            }
        });
        // onProgressChanged also runs when setReminderSettings calls setProgress with a different
        // value, keeping the settings and label in step; the update notification waits for
        // onStopTrackingTouch so a drag notifies once, not per step.
        seekbarReminderDaysBefore.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                reminderSettings.setDaysBefore(value);
                txtReminderDaysBefore.setText(getContext().getString(R.string.reminder_days_before, value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                notifyReminderUpdated(false);
                // The event name is built from the reminder type's enum name in lower case
                // followed by "_reminder_days_before".
                Analytics.logEvent(getContext(), reminderSettings.getReminderType().name().toLowerCase() + "_reminder_days_before");
            }
        });
        // Also fires when setReminderSettings changes the checked state; the listener is notified
        // then, but isInitializingView keeps that change out of analytics.
        chkReminderRepeating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reminderSettings.setRepeating(b);
                notifyReminderUpdated(false);
            }
        });
        // Logged from the click listener so only user taps count, unlike the checked-change
        // listener above.
        chkReminderRepeating.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getContext(), reminderSettings.getReminderType().name().toLowerCase() + "_reminder_repeat");
            }
        });
        // Does nothing beyond the start event when the current trigger is not a Lorvivel event;
        // the banner is hidden only when the picker reports success.
        btnAddEventMissingData.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getContext(), "add_missing_data_flow_start");
                String lorvivelEvent = getReminderLorvivelEventName();
                if (lorvivelEvent != null) {
                    LorvivelConnection.getInstance().addMissingDataForEvent(lorvivelEvent, new PickerCallback() {
                        @Override
                        public void onResult(boolean b) {
                            if (b) {
                                layoutEventMissingData.setVisibility(GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    public void setAuthenticationCallback(AuthenticateCallback callback) {
        authenticationCallback = callback;
    }

    public void setOnReminderUpdateListener(OnReminderUpdate listener) {
        onReminderUpdateListener = listener;
    }

    /**
     * The flag is raised first so the listener-driven writes below do not log analytics.
     * setReminderEnabled is called explicitly because setChecked fires the switch listener only
     * when the state actually changes. setProgress fires onProgressChanged only on a change, so
     * the label is set here directly too.
     */
    public void setReminderSettings(RemindersManager.ReminderSettings settings) {
        isInitializingView = true;
        this.reminderSettings = settings;
        toggleReminder.setChecked(settings.isActive());
        setReminderEnabled(layoutDisabledReminder, settings.isActive());
        setReminderTriggerText();
        int daysBefore = settings.getDaysBefore();
        seekbarReminderDaysBefore.setProgress(daysBefore);
        txtReminderDaysBefore.setText(getContext().getString(R.string.reminder_days_before, daysBefore));
        chkReminderRepeating.setChecked(settings.isRepeating());
        checkForMissingDataFlow();
        isInitializingView = false;
    }

    /**
     * Both trigger texts are hidden when no trigger has been chosen yet.
     */
    private void setReminderTriggerText() {
        RemindersManager.ReminderTrigger trigger = reminderSettings.getReminderTrigger();
        if (trigger != null) {
            txtReminderValueLabel.setVisibility(VISIBLE);
            txtReminderValueDesc.setVisibility(VISIBLE);
            txtReminderValueLabel.setText(trigger.getLabelString(getContext()));
            txtReminderValueDesc.setText(trigger.getDisplayString(getContext()));
        } else {
            txtReminderValueLabel.setVisibility(GONE);
            txtReminderValueDesc.setVisibility(GONE);
        }
    }

    public RemindersManager.ReminderSettings getReminderSettings() {
        return reminderSettings;
    }

    /**
     * When Lorvivel is not connected, an explanation dialog is shown and authentication starts on
     * Continue; nothing else happens here, so the user must tap again after connecting. When
     * connected, a list of events is shown instead.
     */
    private void setReminderByEvent() {
        if (!LorvivelConnection.getInstance().isConnected(getContext())) {
            LorvivelDescriptionDialogFragment fragment = new LorvivelDescriptionDialogFragment();
            fragment.setButtonClickedListener(new LorvivelDescriptionDialogFragment.OnDialogButtonClickedListener() {
                @Override
                public void onContinue() {
                    LorvivelConnection.getInstance().authenticate(authenticationCallback, null);
                }

                @Override
                public void onCancel() {

                }
            });
            // The view's context must be an AppCompatActivity here, or this cast throws.
            fragment.show(((AppCompatActivity)getContext()).getSupportFragmentManager(), "LorvivelDesc");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.event_reminder_desc)
                    .setIcon(R.drawable.lorvivel_logo_for_event_button)
                    .setItems(R.array.lorvivel_reminder_events_desc, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String[] lorvivelEvents = getContext().getResources().getStringArray(R.array.lorvivel_reminder_events_name);
                            // which indexes the description array, so lorvivel_reminder_events_name
                            // must list the same events in the same order.
                            String eventName = lorvivelEvents[which];
                            if (eventName != null) {
                                // Replaces any existing trigger, time or event, with the chosen
                                // event; the banner check then runs for the new event.
                                RemindersManager.ReminderTriggerLorvivelEvent lorvivelEventTrigger = new RemindersManager.ReminderTriggerLorvivelEvent(eventName);
                                reminderSettings.setReminderTrigger(lorvivelEventTrigger);
                                setReminderTriggerText();
                                notifyReminderUpdated(false);
                                checkForMissingDataFlow();
                            }
                        }
                    });
            builder.show();
        }
    }

    /**
     * Returns null unless the current trigger is a LorvivelEvent trigger.
     */
    private String getReminderLorvivelEventName() {
        if (reminderSettings != null && reminderSettings.getReminderTrigger() != null && reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.LorvivelEvent) {
            return ((RemindersManager.ReminderTriggerLorvivelEvent)reminderSettings.getReminderTrigger()).getLorvivelEventName();
        } else {
            return null;
        }
    }

    /**
     * Shows the missing-data banner only for a Lorvivel event trigger whose data is reported missing.
     * It also logs each time the banner is shown, including during setReminderSettings.
     */
    private void checkForMissingDataFlow() {
        String lorvivelEvent = getReminderLorvivelEventName();
        if (lorvivelEvent == null) {
            layoutEventMissingData.setVisibility(GONE);
        } else if (LorvivelConnection.getInstance().isMissingDataForEvent(lorvivelEvent)) {
            // Only these two event names set a description; any other event name keeps whatever
            // banner text was set before.
            if ("userArrivedToWork".equals(lorvivelEvent)) {
                txtMissingDataDescription.setText(R.string.missing_data_flow_work);
            } else if ("userArrivedHome".equals(lorvivelEvent)) {
                txtMissingDataDescription.setText(R.string.missing_data_flow_home);
            }
            // This analytics event is sent every time the banner check finds missing data,
            // including on each setReminderSettings call.
            layoutEventMissingData.setVisibility(VISIBLE);
            Analytics.logEvent(getContext(), "subscription_with_missing_data");
        } else {
            layoutEventMissingData.setVisibility(GONE);
        }
    }

    /**
     * Opens the picker at the current time trigger's hour and minute, or at 07:00 when the trigger
     * is missing or is not a time trigger.
     */
    void setReminderTime() {
        RemindersManager.ReminderTrigger reminderTrigger = reminderSettings.getReminderTrigger();
        int hour;
        int minutes;
        if (reminderTrigger != null && reminderTrigger instanceof RemindersManager.ReminderTriggerTime) {
            RemindersManager.ReminderTriggerTime triggerTime = (RemindersManager.ReminderTriggerTime)reminderSettings.getReminderTrigger();
            hour = triggerTime.getHour();
            minutes = triggerTime.getMinute();
        } else {
            hour = 7;
            minutes = 0;
        }
        TimePickerDialog datePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                // i is the chosen hour of day (0–23) and i1 the minute, as TimePickerDialog
                // reports them. Setting a time trigger replaces an event trigger, so the banner
                // check below hides the missing-data banner.
                RemindersManager.ReminderTrigger newTrigger = new RemindersManager.ReminderTriggerTime(i, i1);
                reminderSettings.setReminderTrigger(newTrigger);
                setReminderTriggerText();
                checkForMissingDataFlow();
                notifyReminderUpdated(false);
            }
        }, hour, minutes, DateFormat.is24HourFormat(getContext()));
        datePickerDialog.show();
    }

    /**
     * Writes the active flag into the settings, so reminderSettings must be non-null. When
     * disabled, the overlay takes the theme background colour at alpha 204 of 255 (80% opaque), so
     * the controls show through dimmed, and it blocks them.
     */
    private void setReminderEnabled(FrameLayout viewToBlock, boolean enabled) {
        reminderSettings.setActive(enabled);
        if (enabled) {
            viewToBlock.setVisibility(GONE);
        } else {
            int bgColor = ThemeServices.getThemeColor(getContext(), android.R.attr.colorBackground);
            viewToBlock.setBackgroundColor(Color.argb(204, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));
            viewToBlock.setVisibility(VISIBLE);
        }
        // noTracking is true, so toggling never logs "reminder_updated"; the switch's click
        // listener logs its own enabled/disabled events.
        notifyReminderUpdated(true);
    }

    public void setReminderTitle(String title) {
        txtReminderTitle.setText(title);
    }

    public void setReminderRepeatDesc(String desc) {
        chkReminderRepeating.setText(desc);
    }

    /**
     * Only hides or shows the checkbox; the settings' repeating value is left as it is.
     */
    public void setAllowRepeating(boolean allowRepeating) {
        int visibility;
        if (allowRepeating) {
            visibility = VISIBLE;
        } else {
            visibility = GONE;
        }
        chkReminderRepeating.setVisibility(visibility);
    }

    /**
     * Only hides or shows the days-before row; the stored days-before value is kept.
     */
    public void setAllowBeforeDays(boolean allowBeforeDays) {
        int visibility;
        if (allowBeforeDays) {
            visibility = VISIBLE;
        } else {
            visibility = GONE;
        }
        layoutBeforeDays.setVisibility(visibility);
    }

    /**
     * Analytics is logged only when tracking is wanted, initialization is over and settings exist.
     * The listener is called in every case, even during initialization or with null settings.
     */
    private void notifyReminderUpdated(boolean noTracking) {
        if (!noTracking && !isInitializingView && reminderSettings != null) {
            Bundle bundle = getReminderParamsForAnalytics();
            Analytics.logEvent(getContext(), "reminder_updated", bundle);
        }
        if (onReminderUpdateListener != null) {
            onReminderUpdateListener.onReminderUpdated(reminderSettings);
        }
    }

    /**
     * Returns an empty bundle when no settings are set. For a time trigger, details are
     * zero-padded, e.g. hour 7 and minute 5 give "07:05". For an event trigger the details are the
     * event name, and otherwise they stay empty.
     */
    private Bundle getReminderParamsForAnalytics() {
        Bundle bundle = new Bundle();
        if (reminderSettings != null) {
            bundle.putString("reminder_type", reminderSettings.getReminderType().name());
            bundle.putBoolean("reminder_repeating", reminderSettings.isRepeating());
            bundle.putInt("reminder_days_before", reminderSettings.getDaysBefore());
            String reminderDetails = "";
            // A reminder may not have a trigger set yet
            if (reminderSettings.getReminderTrigger() != null) {
                bundle.putString("reminder_trigger_type", reminderSettings.getReminderTrigger().getReminderTriggerType().name());
                if (reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.Time) {
                    RemindersManager.ReminderTriggerTime triggerTime = (RemindersManager.ReminderTriggerTime)reminderSettings.getReminderTrigger();
                    DecimalFormat format = new DecimalFormat("00");
                    reminderDetails = format.format(triggerTime.getHour()) + ":" + format.format(triggerTime.getMinute());
                } else if (reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.LorvivelEvent) {
                    RemindersManager.ReminderTriggerLorvivelEvent triggerLorvivelEvent = (RemindersManager.ReminderTriggerLorvivelEvent)reminderSettings.getReminderTrigger();
                    reminderDetails = triggerLorvivelEvent.getLorvivelEventName();
                }
            }
            bundle.putString("reminder_details", reminderDetails);
        }
        return bundle;
    }
}
