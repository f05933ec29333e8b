/*
 * Base view for one reminder: a title, an on/off switch, a content area chosen by the subclass,
 * and an overlay that dims that content when the reminder is off. The switch writes the active
 * state into the shared ReminderSettings, toggles the overlay and reports changes to engagement
 * and analytics. Subclasses call notifyReminderUpdated after editing the settings.
 * isInitializingView stays true until setReminderSettings has applied its values, which keeps
 * engagement calls, update analytics and the listener silent while the view is built and loaded.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;

public abstract class IntelligentReminderView extends LinearLayout {

    private Switch toggleReminder;
    private RemindersManager.ReminderSettings reminderSettings;
    /**
     * Starts true so nothing fired during construction or loading counts as a user change;
     * setReminderSettings sets it back to false.
     */
    private boolean isInitializingView = true;
    private OnReminderUpdate onReminderUpdateListener;
    private TextView txtReminderTitle;
    private FrameLayout reminderSettingsContent;
    private FrameLayout layoutDisabledReminder;

    public IntelligentReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_reminder_settings_base, this);
        setOrientation(VERTICAL);

        txtReminderTitle = findViewById(R.id.txtReminderTitle);
        toggleReminder = findViewById(R.id.toggleReminder);
        reminderSettingsContent = findViewById(R.id.reminderSettingsContent);
        layoutDisabledReminder = findViewById(R.id.layoutDisabledReminder);

        toggleReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Engagement is triggered only for views with one of these three ids and only
                // after initialization; the overlay update below runs in every case.
                if (!isInitializingView) switch (getId()) {
                    case R.id.viewReminderDailyPill:
                        LorvivelEngagementWrapper.triggerEngagement(getContext().getApplicationContext(), 11, isChecked ? EngagementFeatureAction.SUCCESS : EngagementFeatureAction.CLOSE);
                        break;
                    case R.id.viewReminderOvulation:
                        LorvivelEngagementWrapper.triggerEngagement(getContext().getApplicationContext(), 13, isChecked ? EngagementFeatureAction.SUCCESS : EngagementFeatureAction.CLOSE);
                        break;
                    case R.id.viewReminderPeriod:
                        LorvivelEngagementWrapper.triggerEngagement(getContext().getApplicationContext(), 12, isChecked ? EngagementFeatureAction.SUCCESS : EngagementFeatureAction.CLOSE);
                }
                setReminderEnabled(layoutDisabledReminder, isChecked);
            }
        });
        // Unlike the checked-change listener, a click listener fires only on taps and not on
        // setChecked, so the enabled and disabled events count only user toggles.
        toggleReminder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reminderSettings != null) {
                    Bundle params = getReminderParamsForAnalytics();
                    if (toggleReminder.isChecked()) {
                        Analytics.logEvent(getContext(), "reminder_enabled", params);
                    } else {
                        Analytics.logEvent(getContext(), "reminder_disabled", params);
                    }
                }
            }
        });
        // The subclass layout id is requested inside the base constructor, before subclass fields
        // are assigned, so getReminderContentLayoutId must not depend on them.
        inflate(context, getReminderContentLayoutId(), reminderSettingsContent);
    }

    private void setReminderEnabled(FrameLayout layout, boolean enabled) {
        // Without settings nothing changes, so switch moves before setReminderSettings leave the
        // overlay as inflated.
        if (reminderSettings != null) {
            reminderSettings.setActive(enabled);
            if (enabled) {
                layout.setVisibility(View.GONE);
            } else {
                int color = ThemeServices.getThemeColor(getContext(), android.R.attr.colorBackground);
                // Alpha 204 of 255 makes the overlay about 80% opaque in the theme's background
                // colour, so the content still shows faintly.
                layout.setBackgroundColor(Color.argb(204, Color.red(color), Color.green(color), Color.blue(color)));
                layout.setVisibility(View.VISIBLE);
            }
            // Passed as a switch update, so no reminder_updated event is logged, but the listener
            // is still told once initialization is over.
            notifyReminderUpdated(true);
        }
    }

    protected abstract int getReminderContentLayoutId();

    protected void notifyReminderUpdated(boolean isSwitchUpdate) {
        // reminder_updated is logged only for edits made through the content area after
        // initialization, never for switch toggles.
        if (!isSwitchUpdate && !isInitializingView && reminderSettings != null) {
            Bundle params = getReminderParamsForAnalytics();
            Analytics.logEvent(getContext(), "reminder_updated", params);
        }
        // Let's not notify the listener before the view has been initialized
        if (onReminderUpdateListener != null && !isInitializingView)
            onReminderUpdateListener.onReminderUpdated(reminderSettings);
    }

    public void setReminderSettings(RemindersManager.ReminderSettings reminderSettings) {
        isInitializingView = true;
        this.reminderSettings = reminderSettings;
        // setChecked fires onCheckedChanged only when the state differs, so setReminderEnabled is
        // also called directly to sync the overlay either way.
        toggleReminder.setChecked(reminderSettings.isActive());
        setReminderEnabled(layoutDisabledReminder, reminderSettings.isActive());
        isInitializingView = false;
    }

    public void setReminderTitle(String title) {
        txtReminderTitle.setText(title);
    }

    public void setOnReminderUpdateListener(OnReminderUpdate listener) {
        onReminderUpdateListener = listener;
    }

    public RemindersManager.ReminderSettings getReminderSettings() {
        return reminderSettings;
    }

    private Bundle getReminderParamsForAnalytics() {
        return null;
    }

    public interface OnReminderUpdate {
        void onReminderUpdated(RemindersManager.ReminderSettings reminderSettings);
    }
}
