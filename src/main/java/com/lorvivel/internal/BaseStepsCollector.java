/*
 * Turns a stored cumulative step count into per-minute step log rows. storeSteps reads the count
 * and the last baseline from the "com.lorvivel.steps_prefs" preferences, moves the baseline
 * forward, and when steps were added it writes a minute-aligned row. After a row is written it
 * runs the wake-up check and refreshes device states. The start and stop overrides do no work, and
 * getStepSensor only reports whether a step-counter sensor can be used.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;

import com.lorvivel.android.database.StepsLoggingTableHandler;
import com.lorvivel.android.utils.DeviceStateMonitor;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

/**
 * Step counting is done through the static storeSteps. start and stop start or stop nothing
 * here.
 */
public class BaseStepsCollector extends AbstractScanCommand {
    private static final String KEY_STEPS_SINCE_BOOT = "KEY_STEPS_SINCE_BOOT";
    private static final String KEY_LAST_STEPS_STORING_TIME = "KEY_LAST_STEPS_STORING_TIME";
    private static final String KEY_LAST_STEPS_COUNTER_STORED = "KEY_LAST_STEPS_COUNTER_STORED";

    public Context context;
    public String label = "UNKNOWN";

    public BaseStepsCollector(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Static, so it needs no collector instance. The preferences carry all state between calls:
     * the cumulative count, the baseline taken at the last check, and the time of the last written
     * row.
     */
    public static void storeSteps(Context context, String source) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sensorPrefs = applicationContext.getSharedPreferences("com.lorvivel.steps_prefs", Context.MODE_PRIVATE);
        long now = LorvivelTimeStampUtil.getInstance().getTime(context);

        // The throttle counts from the last row written, not from the last check, because
        // KEY_LAST_STEPS_STORING_TIME is only updated when a row is inserted. Calls less than
        // 60,000 ms after that row return without touching anything.
        if (now - sensorPrefs.getLong(KEY_LAST_STEPS_STORING_TIME, 0) >= 60 * 1000) {
            int currentStepsCount = sensorPrefs.getInt(KEY_STEPS_SINCE_BOOT, 0);
            // With no stored baseline, the current count is used as the default. That makes the
            // first delta 0, so nothing is logged until a baseline exists.
            int lastStepsCount = sensorPrefs.getInt(KEY_LAST_STEPS_COUNTER_STORED, currentStepsCount);
            int stepsDelta = currentStepsCount - lastStepsCount;
            // The baseline moves even when nothing is logged. Example: after the counter drops
            // from 1500 to 30, the delta is -1470, no row is written, and the baseline becomes 30,
            // so the next delta is measured from 30.
            sensorPrefs.edit().putInt(KEY_LAST_STEPS_COUNTER_STORED , currentStepsCount).commit();

            // Rows are written only for a real baseline and a positive delta. Example: a baseline
            // of 1420 and a count of 1500 give a row of 80 steps.
            if (lastStepsCount != 0 && stepsDelta > 0) {
                sensorPrefs.edit().putLong(KEY_LAST_STEPS_STORING_TIME, now).commit();

                // round down to the start of the minute
                now = (now / (60 * 1000)) * 60 * 1000;

                // The timestamp is floored to whole minutes, so 125,400 ms is stored as 120,000
                // ms, together with the delta and the caller's source label.
                StepsLoggingTableHandler.getInstance().insertStepsLog(applicationContext, now, stepsDelta, 0, source);

                WakeupDetector.getInstance().checkWakeUp(applicationContext, stepsDelta);
                DeviceStateMonitor.refreshStates(applicationContext, 1);
            }
        }
    }

    @Override
    public boolean start() {
        // Returns false and starts nothing; steps only enter the log through storeSteps.
        return false;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Clears the running flag before notifying the listener, so the listener already sees the
        // collector as stopped.
        running = false;

        if (listener != null) {
            listener.onError(errorCode, errorMessage);
        }

        Logger.log(context, Logger.Level.ERROR, Logger.Category.DATA, Logger.Type.SCAN, "StepsCollector", "onDataCollectionFailed", "code: " + errorCode + " error: " + errorMessage);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(context, Logger.Level.VERBOSE, Logger.Category.DATA, Logger.Type.SCAN, "StepsCollector", "onDataCollected", "Scan completed successfully");
    }

    @Override
    public void stop() {

    }

    /**
     * Returns the SensorManager only when the service exists and the package manager reports the
     * step-counter feature; otherwise it returns null. Callers must null-check the result before
     * registering sensors.
     */
    public static SensorManager getStepSensor(Context context) {
        Context applicationContext = context.getApplicationContext();
        SensorManager smgr = ((SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE));
        if (null != smgr && applicationContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            return smgr;
        }
        return null;
    }

}
