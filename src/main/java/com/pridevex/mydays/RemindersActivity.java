/*
 * Shows and edits three reminders (daily pill, period, ovulation) for one user table, named by
 * db_table, through three IntelligentReminderView widgets. Each onResume may first convert stored
 * reminders to intelligent triggers, applies a reminder requested by the start intent, and then
 * reloads all three views from RemindersManager. Any view update or a back press checks all three
 * settings together. Only when every one is valid are the active flags sent to LorvivelConnection,
 * the settings stored, and the reminders rescheduled. The user table comes from the start intent
 * or the saved state and is kept across recreation.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticateData;

import java.util.ArrayList;

/**
 * This is the reminders setup settings mActivity.
 * Through this mActivity the user can set the reminders settings
 * he would want to get notified upon.
 */
public class RemindersActivity extends BaseActivity implements IntelligentReminderView.OnReminderUpdate {

    /**
     * A result with this request code either finishes the screen when cancelled or reapplies the
     * hook and reloads the three views.
     */
    private static final int REQUEST_CODE_ENABLE_INTELLIGENT_REMINDERS = 12;
    private static final String TAG = "RemindersActivity";
    /**
     * The extra's value is read as a serialized RemindersManager.ReminderType. Its presence alone
     * arms the hook, even if the value turns out to be null.
     */
    public static final String EXTRA_REMINDER_HOOK_TYPE = "reminder_hook_type";

    /**
     * Used as the table for RemindersManager and shown in the title. It is written to the saved
     * state so that a recreated activity keeps the same user.
     */
    private String db_table;
    private RemindersManager remindersManager;
    private IntelligentReminderView viewReminderDailyPill;
    private IntelligentReminderView viewReminderPeriod;
    private IntelligentReminderView viewReminderOvulation;

    /**
     * A successful Lorvivel login is followed by FCM registration; a failure is only logged, with no
     * retry here.
     */
    AuthenticateCallback authenticateCallback = new AuthenticateCallback() {
        @Override
        public void onSuccess(AuthenticateData authenticateData) {
            Log.i(TAG, "Successfully logged to Lorvivel");
            LorvivelConnection.getInstance().registerFcm();
        }

        @Override
        public void onFailure(int i) {
            Log.d(TAG, "authenticateCallback.onFailure() called with: errorCode = [" + i + "]");
        }
    };

    /**
     * Pending request from the start intent to switch one reminder on. enableReminderByHook()
     * consumes it once and then clears this flag.
     */
    private boolean enableReminderByHook = false;
    private RemindersManager.ReminderType enableReminderByHookType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);

        // Retrieve the user currently using the app (from the start intent or the saved state)
        db_table = "Default_User";
        Intent startIntent = getIntent();
        if ((startIntent != null) && (startIntent.getStringExtra("db_table") != null)) {
            db_table = startIntent.getStringExtra("db_table");
        }
        if ((savedInstanceState != null) && (savedInstanceState.getString("db_table", null) != null)) {
            db_table = savedInstanceState.getString("db_table");
        }

        // Created only after db_table is final, so the manager and the title refer to the same
        // table.
        remindersManager = new RemindersManager(RemindersActivity.this, db_table);

        // Underscores become spaces for display only; "Default_User" is shown as "Default User".
        setTitle(getString(R.string.activity_title_my_reminders, db_table.replaceAll("_", " ")));

        viewReminderDailyPill = (IntelligentReminderView) findViewById(R.id.viewReminderDailyPill);
        viewReminderPeriod = (IntelligentReminderView) findViewById(R.id.viewReminderPeriod);
        viewReminderOvulation = (IntelligentReminderView) findViewById(R.id.viewReminderOvulation);

        LorvivelConnection.getInstance().initLorvivelConnection(this, null);
        LorvivelConnection.getInstance().fetchPermissions(this);
        // getIntent() returns the same start intent when the activity is recreated, so the hook
        // extra is read again on every onCreate.
        if (startIntent != null) {
            if (startIntent.hasExtra(EXTRA_REMINDER_HOOK_TYPE)) {
                enableReminderByHook = true;
                enableReminderByHookType = (RemindersManager.ReminderType) startIntent.getSerializableExtra(EXTRA_REMINDER_HOOK_TYPE);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getSharedPreferences("lorvivel_integration",
                Context.MODE_PRIVATE);
        // The migration runs only while the flag is unset; once migrateToSmartNotifications sets
        // it, later resumes skip it. The hook-driven enable runs once per start by the hook.
        if (!sharedPreferences.getBoolean("intelligent_reminders_enabled", false)) {
            migrateToSmartNotifications(this, db_table);
        }
        // The migration runs first so that the hook and the views see converted triggers. The hook
        // runs before the init calls so the views show the reminder it just activated.
        enableReminderByHook();
        initDailyPillReminder();
        initPeriodReminder();
        initOvulationReminder();

        showPermissionDialogIfNeeded(true);
        SubscriptionManager.getInstance(this, null);
    }

    /**
     * Converts stored reminders of every table listed in the database to intelligent triggers.
     * DailyPill: a Time trigger keeps its values through its JSON, and a LorvivelEvent trigger
     * becomes a fixed intelligent time of 20, 0. Period and Ovulation: either trigger becomes a
     * repeating days-before trigger. Every setting is written back, including ones left unchanged.
     */
    public static void migrateToSmartNotifications(Context context, String db_name) {
        // The helper is opened with the current user's name. The loop below still visits every
        // table listTables2 returns and treats each table name as a user name for its own
        // RemindersManager.
        DBHelper dbHelper = new DBHelper(context, db_name);
        Cursor cursor = null;
        try {
            cursor = dbHelper.listTables2();
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex("name");
                // If the cursor has no "name" column, the index is -1 and no table is migrated.
                // The flag below is still set.
                while (nameIndex != -1 && cursor.moveToNext()) {
                    //get the cursor's string
                    String DBName = cursor.getString(nameIndex);

                    RemindersManager manager = new RemindersManager(context, DBName);
                    ArrayList<RemindersManager.ReminderSettings> allReminderSettings = manager.getUserReminderSettings();
                    for (RemindersManager.ReminderSettings reminderSettings : allReminderSettings) {

                        if (reminderSettings.getReminderType() == RemindersManager.ReminderType.DailyPill) {
                            if (reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.Time) {
                                // The intelligent trigger is built from the old trigger's JSON,
                                // which carries its stored values across.
                                RemindersManager.ReminderTriggerIntelligentTime intelligentTime = new RemindersManager.ReminderTriggerIntelligentTime(reminderSettings.getReminderTrigger().toJson());
                                reminderSettings.setReminderTrigger(intelligentTime);
                            }
                            else if (reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.LorvivelEvent) {
                                RemindersManager.ReminderTriggerIntelligentTime intelligentTime = new RemindersManager.ReminderTriggerIntelligentTime(20, 0);
                                reminderSettings.setReminderTrigger(intelligentTime);
                            }
                        }
                        else if ((reminderSettings.getReminderType() == RemindersManager.ReminderType.Period) ||
                                    (reminderSettings.getReminderType() == RemindersManager.ReminderType.Ovulation)) {
                            // Time and Lorvivel event triggers become a repeating intelligent days before trigger
                            if ((reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.Time) ||
                                    (reminderSettings.getReminderTrigger().getReminderTriggerType() == RemindersManager.ReminderTriggerType.LorvivelEvent)) {
                                RemindersManager.ReminderTriggerIntelligentDaysBefore intelligentDaysBefore = new RemindersManager.ReminderTriggerIntelligentDaysBefore();
                                reminderSettings.setReminderTrigger(intelligentDaysBefore);
                                // Days-before reminders are marked repeating so they keep firing
                                // on later cycles.
                                reminderSettings.setRepeating(true);
                            }
                        }
                        manager.setReminderSettings(reminderSettings);
                    }
                }
            }
        }
        catch (Exception e) {
            // An exception ends the loop, so any tables not yet visited are left unconverted. The
            // flag is set afterwards anyway, so onResume will not run the migration again.
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("lorvivel_integration",
                Context.MODE_PRIVATE);
        // commit() writes synchronously, so the flag is stored before onResume goes on to read the
        // settings.
        sharedPreferences.edit().putBoolean("intelligent_reminders_enabled", true).commit();
    }

    private void enableReminderByHook() {
        if (enableReminderByHook) {
            // Cleared before the work is done, so later onResume or onActivityResult calls do not
            // re-enable the reminder. A null type only disarms the hook.
            enableReminderByHook = false;
            if (enableReminderByHookType != null) {
                // Only the requested type is activated, stored and scheduled. It is passed by enum
                // name, in the same form RemindersReceiver later parses with valueOf.
                RemindersManager.ReminderSettings reminderSettings = remindersManager.getReminderSettings(enableReminderByHookType);
                reminderSettings.setActive(true);
                remindersManager.setReminderSettings(reminderSettings);
                remindersManager.scheduleReminder(RemindersActivity.this, remindersManager.getCurrentUserName(), enableReminderByHookType.name());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreenStart(this, "reminders_screen");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.logScreenStop(this, "reminders_screen");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The description dialog is found by its tag. If it is not showing, a configuration change
        // needs no extra handling.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("LorvivelDesc");
        boolean isFragmentShown = fragment != null;
        Log.d(TAG, "onConfigurationChanged() called with: " + "isFragmentShown = [" + isFragmentShown + "]");

        if (isFragmentShown) {
            ((LorvivelDescriptionDialogFragment)fragment).handleScreenResize();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before super so the user table survives recreation; onCreate reads it back in
        // preference to the intent.
        outState.putString("db_table", db_table);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each init re-reads the stored settings, so any unsaved edit in the view is replaced. The
     * listener is set again each time because these methods run on every resume.
     */
    private void initDailyPillReminder() {
        viewReminderDailyPill.setReminderSettings(remindersManager.getReminderSettings(RemindersManager.ReminderType.DailyPill));
        viewReminderDailyPill.setReminderTitle(getString(R.string.daily_pill_reminder_desc));
        viewReminderDailyPill.setOnReminderUpdateListener(this);
    }

    private void initPeriodReminder() {
        viewReminderPeriod.setReminderSettings(remindersManager.getReminderSettings(RemindersManager.ReminderType.Period));
        viewReminderPeriod.setReminderTitle(getString(R.string.period_reminder_desc));
        viewReminderPeriod.setOnReminderUpdateListener(this);
    }

    private void initOvulationReminder() {
        viewReminderOvulation.setReminderSettings(remindersManager.getReminderSettings(RemindersManager.ReminderType.Ovulation));
        viewReminderOvulation.setReminderTitle(getString(R.string.ovulation_reminder_desc));
        viewReminderOvulation.setOnReminderUpdateListener(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() runs even when validation fails. Invalid edits are then discarded,
        // and a toast explains why.
        persistChangesIfValid();

        super.onBackPressed();
    }

    /**
     * Validation is all or nothing. The first invalid setting shows its message and returns before
     * anything is sent or stored. For example, if the period reminder is invalid, a valid daily
     * pill change is not saved either.
     */
    private void persistChangesIfValid() {
        // check if all reminders are valid
        ArrayList<RemindersManager.ReminderSettings> allReminderSettings = new ArrayList<>();
        allReminderSettings.add(viewReminderDailyPill.getReminderSettings());
        allReminderSettings.add(viewReminderPeriod.getReminderSettings());
        allReminderSettings.add(viewReminderOvulation.getReminderSettings());
        for (RemindersManager.ReminderSettings reminderSettings : allReminderSettings) {
            RemindersManager.ReminderValidationResult validationResult = reminderSettings.getValidationResult(this);
            if (!validationResult.isValid) {
                Toast.makeText(this, validationResult.errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
        }

        //update lorvivel
        boolean[] settingsIsActive = {viewReminderDailyPill.getReminderSettings().isActive(), viewReminderPeriod.getReminderSettings().isActive(),
                viewReminderOvulation.getReminderSettings().isActive()};
        // The flags are in the order daily pill, period, ovulation, matching the array built just
        // above.
        LorvivelConnection.getInstance().setRemindersAttributes(this,settingsIsActive );
        // persist all new reminder settings
        for (RemindersManager.ReminderSettings reminderSettings : allReminderSettings) {
            // All three settings are written together, and only after every one passed validation.
            remindersManager.setReminderSettings(reminderSettings);
        }
        // Unlike the hook path, which passes one type's name, this passes null as the type after
        // storing all three settings.
        remindersManager.scheduleReminder(RemindersActivity.this, remindersManager.getCurrentUserName(), null);
    }

    //--------------------------------------IntelligentReminderView.OnReminderUpdate--------------------------------------
    @Override
    public void onReminderUpdated(RemindersManager.ReminderSettings reminderSettings) {
        // A change in any single view validates and persists all three reminders, not only the one
        // passed in.
        persistChangesIfValid();
    }
    //--------------------------------------IntelligentReminderView.OnReminderUpdate--------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_INTELLIGENT_REMINDERS) {
            // Cancelling leaves the screen. Any other result reapplies the hook and reloads the
            // views, as onResume does.
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            else {
                enableReminderByHook();
                initDailyPillReminder();
                initPeriodReminder();
                initOvulationReminder();
            }
        }
    }



}
