/*
 * Shows the screen that switches reminders to intelligent triggers, connecting the account first
 * when the connection singleton reports it is not connected. onCreate sets a cancelled result,
 * adjusts the layout for the connection state and wires the button. A click either migrates right
 * away or authenticates and then migrates. The migration rewrites reminder triggers in every
 * listed table, stores a flag in the "lorvivel_integration" preferences and finishes with
 * RESULT_OK. The static isInFront flag tracks whether the screen is between resume and pause, and
 * screen start and stop are logged for analytics.
 */
package com.pridevex.mydays;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticateData;

public class EnableIntelligentReminderActivity extends ThemedActivity {

    private static final String TAG = "EnableIntelligentRemind";

    /**
     * Key of the boolean that the migration writes as true in the "lorvivel_integration"
     * preferences.
     */
    public static final String PREF_NAME_INTELLIGENT_REMINDERS_ENABLED = "intelligent_reminders_enabled";
    private long lastFlagUpdate;
    private int phoneNumberLength;
    /**
     * True from onCreate and onResume until onPause; being static, it is shared by every instance
     * of this activity.
     */
    public static boolean isInFront;

    private AppCompatButton btnEnableIntelligentReminders;
    private TextView txtLorvivelTermsAndConditions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInFront = true;
        setContentView(R.layout.activity_enable_intelligent_reminder);
        // Default result, so a caller sees a cancel when the screen is left before a migration
        // succeeds; only the migration replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        findViews();
        // Must run after findViews, since both steps use the button and text view fields that
        // findViews fills.
        handleLorvivelConnect();
        handleLorvivelConnectClick();
        setFlagClick();
    }

    private void setFlagClick() {
    }

    private void handleLorvivelConnect() {


        // When already connected, the terms text is removed and the button is pinned to the
        // parent's bottom; the cast assumes the button's layout params are RelativeLayout ones.
        if (LorvivelConnection.getInstance().isConnected(this)) {
            txtLorvivelTermsAndConditions.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnEnableIntelligentReminders.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            btnEnableIntelligentReminders.setLayoutParams(params);
        } else {
            txtLorvivelTermsAndConditions.setText(Html.fromHtml(getString(R.string.by_continuing_you_agree_to_lorvivel_terms_and_conditions)));
            // LinkMovementMethod makes the HTML links tappable; a tap starts an ACTION_VIEW intent
            // through this activity's startActivity, which the override below logs.
            txtLorvivelTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void handleLorvivelConnectClick() {

        btnEnableIntelligentReminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(EnableIntelligentReminderActivity.this, "enable_intel_reminders_btn_click");

                // Connection state is checked again at click time instead of reusing the layout
                // decision made in onCreate.
                if (LorvivelConnection.getInstance().isConnected(EnableIntelligentReminderActivity.this)) {
                    migrateToIntelligentReminders();
                } else {
                    LorvivelConnection.getInstance().authenticate(new AuthenticateCallback() {
                        @Override
                        public void onSuccess(AuthenticateData authenticateData) {
                            Log.i(TAG, "Successfully logged to Lorvivel");
                            // After a successful login the device is registered for push messages,
                            // then the same migration as the connected path runs.
                            LorvivelConnection.getInstance().registerFcm();
                            migrateToIntelligentReminders();
                        }

                        @Override
                        public void onFailure(int i) {
                            // 14: wrong phone number
                            if (i == 14) {
                                Analytics.logEvent(EnableIntelligentReminderActivity.this, "lorvivel_wrong_number_error");
                            }
                        }
                    }, "");
                }
            }
        });
    }

    /**
     * For daily pill reminders in every listed table, a time trigger becomes an intelligent time
     * trigger built from its own JSON, and a Lorvivel event trigger becomes an intelligent time of
     * 20:00. Period and ovulation reminders with either trigger type become repeating days-before
     * triggers.
     */
    private void migrateToIntelligentReminders() {
        // Tables are listed through a helper opened with the fixed "Default_User" name, and each
        // table name gets its own RemindersManager.
        DBHelper dbHelper = new DBHelper(this, "Default_User");
        Cursor cTables = null;
        try {
            cTables = dbHelper.listTables2();
            if (cTables != null) {
                // If the cursor has no "name" column the index is -1 and the loop never runs, so
                // no reminder changes but the flag is still set and the screen finishes.
                int nameColumnIndex = cTables.getColumnIndex("name");
                while (nameColumnIndex != -1 && cTables.moveToNext()) {
                    String tableName = cTables.getString(nameColumnIndex);
                    RemindersManager rm = new RemindersManager(this, tableName);
                    for (RemindersManager.ReminderSettings reminderSettings : rm.getUserReminderSettings()) {
                        if (reminderSettings.getReminderType() == RemindersManager.ReminderType.DailyPill) {
                            if (reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.Time) {
                                reminderSettings.setReminderTrigger(new RemindersManager.ReminderTriggerIntelligentTime(reminderSettings.getReminderTrigger().toJson()));
                            } else if (reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.LorvivelEvent) {
                                // Example: a daily pill reminder on a LorvivelEvent trigger
                                // becomes an intelligent time trigger at hour 20, minute 0; other
                                // trigger types keep theirs.
                                reminderSettings.setReminderTrigger(new RemindersManager.ReminderTriggerIntelligentTime(20, 0));
                            }
                        } else if (reminderSettings.getReminderType() == RemindersManager.ReminderType.Period || reminderSettings.getReminderType() == RemindersManager.ReminderType.Ovulation) {
                            if (reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.Time ||
                                    reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.LorvivelEvent) {
                                reminderSettings.setReminderTrigger(new RemindersManager.ReminderTriggerIntelligentDaysBefore());
                                reminderSettings.setRepeating(true);
                            }
                        }
                        // Every reminder is written back, including those whose trigger was left
                        // as is.
                        rm.setReminderSettings(reminderSettings);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // Runs on both the normal path and the early return, so the cursor is closed either
            // way.
            if (cTables != null) cTables.close();
        }

        // commit writes synchronously, so the flag is stored before finish hands RESULT_OK back.
        getSharedPreferences("lorvivel_integration", MODE_PRIVATE).edit()
                .putBoolean(PREF_NAME_INTELLIGENT_REMINDERS_ENABLED, true).commit();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void startActivity(Intent intent) {
        // Every intent started from this activity passes here; ACTION_VIEW ones are counted as
        // terms-link taps whatever their source.
        Log.d(TAG, "startActivity() called with: " + "intent = [" + intent + "]");
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Analytics.logEvent(this, "t_and_c_link_clicked");
        }
        super.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the stop event in onStop under the same screen name.
        Analytics.logScreenStart(this, "enable_intel_rem_new");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.logScreenStop(this, "enable_intel_rem_new");
    }

    private void findViews() {
        btnEnableIntelligentReminders = findViewById(R.id.btnEnableIntelligentReminders);
        txtLorvivelTermsAndConditions = findViewById(R.id.txtLorvivelTermsAndConditions);
    }

    private void initCountryEt(String[] serviceCountryNames, boolean hasBackButton) {
        lastFlagUpdate = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Together with onPause, keeps isInFront matching whether the activity is in the
        // foreground.
        isInFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
    }
}
