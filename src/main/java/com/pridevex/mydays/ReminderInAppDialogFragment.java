/*
 * Shows an in-app reminder for one user and one reminder type, and applies the user's choice.
 * setReminderProperties must fill the user and type names from an intent before the dialog is
 * created, and onSaveInstanceState carries them over when the dialog is re-created. onCreateView
 * loads that reminder's settings through RemindersManager, builds the message and the Done label
 * from them, and wires Snooze and Done to the manager, to analytics and to dismiss. Cancelling the
 * dialog also snoozes the reminder. Each resume resizes the window to 90% of the screen width.
 */
package com.pridevex.mydays;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ReminderInAppDialogFragment extends DialogFragment {

    /**
     * Found in onCreateView from the inflated layout. Only the click listeners and the two text
     * setters use them.
     */
    private TextView txtReminderText;
    private TextView btnSnooze;
    private TextView btnDone;

    /**
     * Set by setReminderProperties or restored from the saved bundle. reminderTypeName must
     * exactly match a ReminderType constant name, because onCreateView and onCancel pass it to
     * valueOf.
     */
    private String reminderUserName;
    private String reminderTypeName;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore step in onCreateView.
     */
    public static final String SAVED_STATE_REMINDER_USER_NAME = "reminder_user_name";
    public static final String SAVED_STATE_REMINDER_TYPE_NAME = "reminder_type_name";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A touch outside cancels the dialog, which runs onCancel and therefore snoozes the
        // reminder.
        getDialog().setCanceledOnTouchOutside(true);
        // A re-created instance starts with null fields, so they are read back from the bundle
        // that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            reminderUserName = savedInstanceState.getString(SAVED_STATE_REMINDER_USER_NAME);
            reminderTypeName = savedInstanceState.getString(SAVED_STATE_REMINDER_TYPE_NAME);
        }
        View view = inflater.inflate(R.layout.fragment_reminder_in_app_dialog, container, false);

        txtReminderText = view.findViewById(R.id.txtReminderText);
        btnSnooze = view.findViewById(R.id.btnSnooze);
        btnDone = view.findViewById(R.id.btnDone);

        // These three are final so the click listeners below act on the same manager, type and
        // settings.
        final RemindersManager remindersManager = new RemindersManager(getContext(), reminderUserName);
        // valueOf is case-sensitive: "DailyPill" resolves, but "dailypill" throws
        // IllegalArgumentException.
        final RemindersManager.ReminderType reminderType = RemindersManager.ReminderType.valueOf(reminderTypeName);
        final RemindersManager.ReminderSettings reminderSettings = remindersManager.getReminderSettings(reminderType);

        txtReminderText.setText(getReminderText(getContext(), reminderUserName, reminderSettings));
        btnDone.setText(getDoneButtonText(getContext(), reminderSettings));

        btnSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not count as a cancel, so onCancel does not run and the reminder is
                // snoozed only once.
                remindersManager.snoozeReminder(getContext(), reminderType);
                Analytics.logEvent(getContext(), getEventNameForAnalytics("reminder_snooze_dlg"));
                dismiss();
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindersManager.reminderDone(getContext(), reminderType);
                Analytics.logEvent(getContext(), getEventNameForAnalytics("reminder_done_dlg"));
                dismiss();
            }
        });

        return view;
    }

    /**
     * For example, the prefix "reminder_done_dlg" with type "Period" gives
     * "reminder_done_dlg_period".
     */
    private String getEventNameForAnalytics(String eventPrefix) {
        return eventPrefix + "_" + reminderTypeName.toLowerCase();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // getActivity is null once the fragment is detached. In that case nothing is logged or
        // snoozed, but the superclass still handles the cancel.
        if(getActivity()!=null) {
            Analytics.logEvent(getActivity(), getEventNameForAnalytics("reminder_cancel_dlg"));

            // The objects built in onCreateView are locals, so a new manager and type are resolved
            // here. A cancel is treated the same as a snooze.
            RemindersManager remindersManager = new RemindersManager(getActivity(), reminderUserName);
            RemindersManager.ReminderType reminderType = RemindersManager.ReminderType.valueOf(reminderTypeName);
            remindersManager.snoozeReminder(getActivity(), reminderType);
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog gets its content, which is why this
        // happens when the dialog is created and not in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the size is reapplied after rotation. For example, a screen
        // 1080 px wide gives a width of 972 px.
        setDialogWindowsSize();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_STATE_REMINDER_USER_NAME, reminderUserName);
        outState.putString(SAVED_STATE_REMINDER_TYPE_NAME, reminderTypeName);
    }

    private void setDialogWindowsSize() {
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * .9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(lp);
    }

    /**
     * Reads reminder_type_name and user_name from the query of the intent's data URI. For the
     * three known types it fires an engagement event with SUCCESS. It returns true only when both
     * names are non-null. Without a data URI the fields keep their earlier values.
     */
    public boolean setReminderProperties(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {

            reminderTypeName = uri.getQueryParameter("reminder_type_name");
            reminderUserName = uri.getQueryParameter("user_name");

            // An unrecognised type name triggers no engagement but is still stored.
            if (!TextUtils.isEmpty(reminderTypeName)) {
                switch (reminderTypeName) {
                    case "DailyPill":
                        LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(),
                                8,
                                EngagementFeatureAction.SUCCESS);
                        break;
                    case "Period":
                        LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(),
                                9,
                                EngagementFeatureAction.SUCCESS);
                        break;
                    case "Ovulation":
                        LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(),
                                10,
                                EngagementFeatureAction.SUCCESS);
                        break;
                }
            }
        }

        return reminderUserName != null && reminderTypeName != null;
    }

    private String getReminderText(Context context, String reminderUserName, RemindersManager.ReminderSettings reminderSettings) {
        // Underscores are shown as spaces, so "My_Profile" becomes "My Profile". CycleUtils still
        // receives the raw name.
        String userName = reminderUserName.replaceAll("_", " ");

        if (reminderSettings.getReminderType() == RemindersManager.ReminderType.DailyPill) {
            return context.getString(R.string.reminder_popup_text_pill, userName);
        } else if (reminderSettings.getReminderType() == RemindersManager.ReminderType.Period) {
            CycleUtils cycleUtils = new CycleUtils(context, reminderUserName);
            Calendar nextPeriodDate = cycleUtils.getNextPeriodDate();
            Calendar today = Calendar.getInstance();

            // If there is no predicted date, the popup text is empty.
            if (nextPeriodDate == null) {
                return "";
            }

            if(DateUtils.isSameDay(nextPeriodDate,today)){
                return context.getString(R.string.reminder_popup_text_period_today, userName);
            }else {
                // convert truncates to whole days before 1 is added. A date 20 hours ahead on a
                // later calendar day gives 0 + 1 = 1, which shows "tomorrow". A date 36 hours
                // ahead gives 1 + 1 = 2, which shows "2" days.
                long daysToGo = 1 + TimeUnit.DAYS.convert(nextPeriodDate.getTimeInMillis() - today.getTimeInMillis(), TimeUnit.MILLISECONDS);
                if (daysToGo == 1) {
                    return context.getString(R.string.reminder_popup_text_period_tomorrow, userName);
                } else {
                    return context.getString(R.string.reminder_popup_text_period, daysToGo, userName);
                }
            }
        } else if (reminderSettings.getReminderType() == RemindersManager.ReminderType.Ovulation) {
            CycleUtils cycleUtils = new CycleUtils(context, reminderUserName);
            Calendar nextOvulationDate = cycleUtils.getNextOvulationDate();
            Calendar today = Calendar.getInstance();

            if (nextOvulationDate == null) {
                return "";
            }

            if(DateUtils.isSameDay(nextOvulationDate,today)){
                return context.getString(R.string.reminder_popup_text_ovulation_today, userName);
            }else {
                long daysToGo = 1 + TimeUnit.DAYS.convert(nextOvulationDate.getTimeInMillis() - today.getTimeInMillis(), TimeUnit.MILLISECONDS);
                if (daysToGo == 1) {
                    return context.getString(R.string.reminder_popup_text_ovulation_tomorrow, userName);
                } else {
                    return context.getString(R.string.reminder_popup_text_ovulation, daysToGo, userName);
                }
            }
        }
        // Any reminder type other than the three handled above gets empty text.
        return "";
    }

    /**
     * Only the daily pill reminder gets the pill-done label. Every other type gets the generic
     * dismiss label.
     */
    private String getDoneButtonText(Context context, RemindersManager.ReminderSettings reminderSettings) {
        if (reminderSettings.getReminderType() == RemindersManager.ReminderType.DailyPill) {
            return context.getString(R.string.reminder_action_done_pill_reminder);
        } else {
            return context.getString(R.string.reminder_action_dismiss);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, so a dialog that is re-created or brought back to the foreground
        // is counted again.
        Analytics.logScreenStart(getContext(), "in_app_reminder");
    }
}
