/*
 * Shows a dialog inviting the user to set up a period or daily pill reminder, logging analytics
 * when it is shown, accepted, dismissed with No thanks, or canceled. Callers create it with
 * newInstance for the user and call setReminderType before showing it. The type survives
 * recreation through the saved state and falls back to DailyPill. Accepting opens
 * RemindersActivity for that user, and every dismissal, including cancel, writes the Ask me later
 * checkbox back into the user's reminder settings when its state changed.
 */
package com.pridevex.mydays;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ReminderHookFragment extends DialogFragment {

    private static final String USER_NAME = "user_name";
    private static final String REMINDER_TYPE = "reminder_type";


    /**
     * Default used until onCreateView reads the arguments, which replace it whenever arguments
     * exist.
     */
    private String userName = "Default_User";


    private TextView txtReminderHookTitle, txtReminderHookText;
    private TextView btnYesPlease;
    private TextView btnNoThanks;
    private CheckBox chkAskMeLater;

    /**
     * Not part of the arguments, so it is saved in onSaveInstanceState and restored in
     * onViewCreated after recreation.
     */
    private RemindersManager.ReminderType reminderType;

    public ReminderHookFragment() {
        // Required empty public constructor
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(REMINDER_TYPE, reminderType);
    }

    public static ReminderHookFragment newInstance(String userName) {
        ReminderHookFragment fragment = new ReminderHookFragment();

        // Null or empty names become Default_User, so the stored argument is never empty.
        if (TextUtils.isEmpty(userName))
            userName = "Default_User";

        Bundle args = new Bundle();
        args.putString(USER_NAME, userName);

        fragment.setArguments(args);
        return fragment;
    }

    public void setReminderType(RemindersManager.ReminderType reminderType) {
        this.reminderType = reminderType;
    }

    /**
     * newInstance always sets arguments, so a name set here is overwritten by extractExtras when
     * the view is created.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getDialog().setCanceledOnTouchOutside(true);
        // Read before any listener is wired, so the Yes button and the dismiss handler both use
        // the argument user.
        extractExtras();
        View root = inflater.inflate(R.layout.fragment_reminder_hook, container, false);


        return root;
    }

    private void extractExtras() {
        Bundle extras = getArguments();
        if (extras != null) {
            userName = extras.getString(USER_NAME, "Default_User");
        }
    }

    @Override
    public void onResume() {
        setDialogWindowsSize();
        super.onResume();
    }

    private void setDialogWindowsSize() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // General form - 90% out of screen's width.
        params.width = (int) (width * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog root = super.onCreateDialog(savedInstanceState);

        // Requested on the dialog before the fragment supplies its content view, as Android
        // requires for window features.
        root.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        txtReminderHookTitle = view.findViewById(R.id.txtReminderHookTitle);
        txtReminderHookText = view.findViewById(R.id.txtReminderHookText);
        chkAskMeLater = view.findViewById(R.id.chkAskMeLater);
        btnNoThanks = view.findViewById(R.id.btnNoThanks);
        btnYesPlease = view.findViewById(R.id.btnYesPlease);

        // A type set through setReminderType before view creation takes precedence over the saved
        // state.
        if (reminderType == null && savedInstanceState != null)
            reminderType = (RemindersManager.ReminderType) savedInstanceState.getSerializable(REMINDER_TYPE);

        // Fallback for when neither the setter nor the saved state supplied a type, so the
        // switches below and the analytics names always have a value.
        if (reminderType == null)
            reminderType = RemindersManager.ReminderType.DailyPill;

        switch (reminderType)
        {
            case Period:
                txtReminderHookTitle.setText(R.string.reminder_hook_title_period);
                txtReminderHookText.setText(R.string.reminder_hook_text_period);
                break;
            case DailyPill:
                txtReminderHookTitle.setText(R.string.reminder_hook_title_daily_pill);
                txtReminderHookText.setText(R.string.reminder_hook_text_daily_pill);
                break;
            default:
                break;
        }

        btnNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getContext(), getAnalyticsEventName("rem_hook_dismissed"));
                dismiss();
            }
        });
        btnYesPlease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getContext(), getAnalyticsEventName("rem_hook_accepted"));
                Intent i = new Intent(getContext(), RemindersActivity.class);
                // RemindersActivity receives the user's table name under db_table.
                i.putExtra("db_table", userName);

                switch (reminderType)
                {
                    case Period:
                    case DailyPill:
                        // Only Period and DailyPill pass a hook type; for any other type the
                        // activity receives only the user.
                        i.putExtra("reminder_hook_type", reminderType);
                        break;
                    default:
                        break;
                }

                startActivity(i);
                dismiss();
            }
        });
    }

    /**
     * Appends the lower-cased type name, so "rem_hook_shown" with Period gives
     * "rem_hook_shown_period"; with no type set it returns an empty string.
     */
    private String getAnalyticsEventName(String prefix) {
        if (reminderType != null)
            return prefix + "_" + reminderType.name().toLowerCase();
        else
            return "";
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

        // Runs on every dismissal path, including cancel and both buttons, before the dialog's own
        // dismiss handling.
        setAskMeLaterForReminder();

        super.onDismiss(dialog);
    }

    private void setAskMeLaterForReminder() {

        // Skipped when the fragment is no longer attached to an activity.
        if (userName != null && getActivity() != null) {
            // Save chkAskMeLater state to reminders manager
            RemindersManager remindersManager = new RemindersManager(getActivity().getApplicationContext(), userName);

            RemindersManager.ReminderSettings settings = remindersManager.getReminderSettings(this.reminderType);

            // Writes only when the checkbox differs from the stored setting, so a dialog closed
            // without changing it causes no settings write.
            if (settings.shouldShowReminderHook() != chkAskMeLater.isChecked()) {
                // State changed - save.

                settings.setShouldShowReminderHook(chkAskMeLater.isChecked());

                remindersManager.setReminderSettings(settings);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Logged on every start, so coming back to a dialog that is still open counts as another
        // show.
        Analytics.logEvent(getContext(), getAnalyticsEventName("rem_hook_shown"));
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        // Pressing back or touching outside cancels the dialog, since onCreateView enables
        // canceling on touch outside.
        Analytics.logEvent(getContext(), getAnalyticsEventName("rem_hook_canceled"));
    }
}
