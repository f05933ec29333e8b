/*
 * Shows a reminder prompt dialog whose title, body and button texts are chosen by an integer type
 * given at creation, and logs analytics events when it is shown, dismissed, accepted or canceled.
 * getInstance packs the type and a user name into the fragment arguments. onViewCreated reads them
 * back into fields before filling the views, and every later event name is built from that type by
 * getAnalyticsEventName. Accepting opens RemindersActivity with the user name, then closes the
 * dialog.
 */
package com.pridevex.mydays;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class CTADialogFragment extends DialogFragment {
    /**
     * Argument keys; the USER_NAME string itself also serves as the fallback user name when the
     * bundle has no value under that key.
     */
    private static final String TYPE = "type";
    private static final String USER_NAME = "Default_User";

    private int type;
    private String userName;

    private TextView txtReminderHookTitle;
    private TextView txtReminderHookText;
    private TextView btnNoThanks;
    private TextView btnYesPlease;

    public CTADialogFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the values through arguments rather than constructor parameters, so a fragment
     * re-created by the framework with the empty constructor still gets the same type and user
     * name.
     */
    public static CTADialogFragment getInstance(int type, String userName) {
        CTADialogFragment fr = new CTADialogFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        args.putString(USER_NAME, userName);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets a tap outside close the dialog; that path goes through onCancel and logs the
        // canceled event.
        getDialog().setCanceledOnTouchOutside(true);
        return inflater.inflate(R.layout.fragment_cta_dialog_layout, container, false);
    }

    @Override
    public void onResume() {
        // Sizing runs on every resume, so the width is recomputed from the current display
        // metrics, for example after a rotation.
        setDialogWindowsSize();
        super.onResume();
    }

    private void setDialogWindowsSize() {
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is 90% of the screen width, truncated: a 1080-pixel-wide display gives 972 pixels,
        // while the height follows the content.
        lp.width = (int) (dm.widthPixels * 0.90);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(lp);
    }

    private void extractExtras() {
        Bundle args = getArguments();
        // With no arguments, type keeps its default 0 and userName stays null.
        if (args != null) {
            type = args.getInt(TYPE, 0);
            userName = args.getString(USER_NAME, USER_NAME);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the switch and before any analytics call, since both read type; a type
        // outside the four cases leaves the layout's own texts in place.
        extractExtras();
        txtReminderHookTitle = view.findViewById(R.id.txtReminderHookTitle);
        txtReminderHookText = view.findViewById(R.id.txtReminderHookText);
        btnNoThanks = view.findViewById(R.id.btnNoThanks);
        btnYesPlease = view.findViewById(R.id.btnYesPlease);
        // The four known types share the button texts and differ only in title and body: 7752 and
        // 7753 use the period title, 7754 and 7756 the ovulation title, each paired with a
        // one-week or few-days body.
        switch (type) {
            case 7752:
                txtReminderHookTitle.setText(R.string.period_prediction_title);
                txtReminderHookText.setText(R.string.new_period_prediction_available_body_in_a_week);
                btnNoThanks.setText(R.string.dismiss);
                btnYesPlease.setText(R.string.set_reminder);
                break;
            case 7753:
                txtReminderHookTitle.setText(R.string.period_prediction_title);
                txtReminderHookText.setText(R.string.new_period_prediction_available_body_in_a_few_days);
                btnNoThanks.setText(R.string.dismiss);
                btnYesPlease.setText(R.string.set_reminder);
                break;
            case 7754:
                txtReminderHookTitle.setText(R.string.ovulation_prediction_title);
                txtReminderHookText.setText(R.string.ovulation_prediction_body_in_a_week);
                btnNoThanks.setText(R.string.dismiss);
                btnYesPlease.setText(R.string.set_reminder);
                break;
            case 7756:
                txtReminderHookTitle.setText(R.string.ovulation_prediction_title);
                txtReminderHookText.setText(R.string.ovulation_prediction_body_next_few_days);
                btnNoThanks.setText(R.string.dismiss);
                btnYesPlease.setText(R.string.set_reminder);
                break;
        }
        btnNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getContext(), getAnalyticsEventName("rem_hook_dismissed"));
                // dismiss() does not pass through onCancel, so a button press logs only its own
                // event, not a canceled one as well.
                dismiss();
            }
        });
        btnYesPlease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getContext(), getAnalyticsEventName("rem_hook_accepted"));
                Intent addReminderActivityIntent = new Intent(getContext(), RemindersActivity.class);
                // The user name is handed to RemindersActivity under the db_table extra.
                addReminderActivityIntent.putExtra("db_table", userName);
                CTADialogFragment.this.startActivity(addReminderActivityIntent);
                dismiss();
            }
        });
    }

    /**
     * Appends the suffix matching type to the event name; for example, rem_hook_shown with type
     * 7753 gives rem_hook_shown_period_in_few_days. Any other type yields an empty string rather
     * than the bare event name.
     */
    private String getAnalyticsEventName(@NonNull String event) {
        String suffix = "";
        switch (type) {
            case 7752:
                suffix = "_period_1_week";
                break;
            case 7753:
                suffix = "_period_in_few_days";
                break;
            case 7754:
                suffix = "_ovulation_1_week";
                break;
            case 7756:
                suffix = "_ovulation_few_days";
                break;
        }
        if (!TextUtils.isEmpty(suffix)) {
            return event + suffix;
        }
        return "";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onViewCreated in the fragment lifecycle, so type has already been read and
        // the shown event carries its suffix; it logs again each time the fragment is restarted.
        Analytics.logEvent(getContext(), getAnalyticsEventName("rem_hook_shown"));
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        // Reached by a back press or a tap outside, not by either button.
        Analytics.logEvent(getContext(), getAnalyticsEventName("rem_hook_canceled"));
    }
}
