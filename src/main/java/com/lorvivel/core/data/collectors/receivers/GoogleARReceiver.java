/*
 * Handles activity-recognition broadcasts from Google Play services. It may first start a
 * step-collection command, then opens a SystemMonitor record, and for a logged-in user turns the
 * most probable activity into a DetectedActivityData. That record is saved through
 * RecognitionTableHandler when at least a minute has passed since the last save or the activity
 * type differs from the previous one. State between broadcasts lives in default shared
 * preferences: last storing time, last detected activity, last non-still time and a Google API
 * client failure flag. Moving or unknown activities go to WakeupDetector when it agrees a wake-up
 * should be reported.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.android.database.RecognitionTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.data.providers.StepsDataProvider;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.DataProviderManager;
import com.lorvivel.internal.DetectedActivityData;
import com.lorvivel.internal.LocationEnabledChecker;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.StepCounter;
import com.lorvivel.internal.StepsCollector;
import com.lorvivel.internal.WakeupDetector;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleARReceiver
        extends BroadcastReceiver {
    private static final String TAG = GoogleARReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Step collection is only considered when syncProvider for STEPS returns a nonzero value;
        // this block runs before, and regardless of, the login check below.
        if (DataProviderManager.getInstance().syncProvider(true, DataProvider.DataType.STEPS, null) != 0) {
            Context context1 = context.getApplicationContext();
            AbstractScanCommand sc;
            // With location enabled, the step listener is unregistered before a StepsCollector is
            // used, so that the two step sources are not both active; otherwise a StepCounter is
            // the command.
            if (LocationEnabledChecker.isLocationEnabled(context1)) {
                StepCounter.unregisterStepListener(context1);
                sc = new StepsCollector(context1);
            } else {
                sc = new StepCounter(context1);
            }
            // The command starts only when collection is allowed, the app is not in the
            // foreground, and the remote configuration does not blacklist "steps".
            if (null != context1 && DataProviderManager.isAllowed(context1) && !SecurePreferences.getInstance(context1).isAppInForeground() && new RemoteConfig(SecurePreferences.getInstance(context1).getRemoteConfiguration(),context1).isNotInCollectorsBlackList("steps")) {
                sc.start();
            }
        }
        // The monitor record is created before the login check so that the logged-out path can
        // record its failure on it.
        SystemMonitor sm = new SystemMonitor();
        sm.action = MonitorAction.DATA_COLLECTION;
        sm.actionType = SystemMonitor.ActionType.AR;
        sm.triggeredAt = LorvivelTimeStampUtil.getInstance().getTime(context);

        Logger.getInstance(context).log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.AR, TAG, "onReceive()", intent.getAction());
        // For a logged-out user nothing is extracted or stored, though the step command above may
        // already have been started.
        if (!SecurePreferences.getInstance(context.getApplicationContext()).isLoggedIn()) {
            Logger.getInstance(context).log(Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.AR, TAG, "onReceive()", "User logged out");
            sm.recordFailure("User not logged in", 1234, SystemMonitor.Info.NOT_LOGGED_IN);
            return;
        }
        DetectedActivityData adb = null;
        Context context1 = context.getApplicationContext();
        try {
            // Without a result adb stays null, and the method returns below without touching any
            // preferences.
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult rs = ActivityRecognitionResult.extractResult(intent);
                List<DetectedActivity> breakdown = rs.getProbableActivities();
                DetectedActivity detectedActivity = rs.getMostProbableActivity();
                adb = new DetectedActivityData(context1, detectedActivity.getType(), detectedActivity.getConfidence(), "activity_recognition");
                // The full probability list is attached only when it has more than one entry,
                // since a single entry would just repeat the most probable activity.
                if ((null != breakdown) && (breakdown.size() > 1)) {
                    adb.addProbableActivities(breakdown);
                }
                Logger.log(context1, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.AR, TAG, "extractActivity()", adb.start + " : " + detectedActivity.getType());

                // For ON_FOOT, only RUNNING and WALKING entries become sub-activities. For
                // example, a breakdown of ON_FOOT 80, WALKING 70 and STILL 10 yields one WALKING
                // sub-activity with confidence 70. The list may be empty.
                if (detectedActivity.getType() == DetectedActivity.ON_FOOT) {
                    ArrayList<DetectedActivityData> subActivities = new ArrayList<>();

                    if (null != breakdown) {
                        for (DetectedActivity a : breakdown) {
                            if ((a.getType() != DetectedActivity.RUNNING) && (a.getType() != DetectedActivity.WALKING)) {
                                continue;
                            }
                            DetectedActivityData subActivityData = new DetectedActivityData(context1, a.getType(), a.getConfidence(), "activity_recognition");
                            subActivities.add(subActivityData);
                        }
                    }
                    adb.setSubActivities(subActivities);
                }
            }
        } catch (Exception e) {
            Logger.logException(Logger.getInstance(context1).context, Logger.Level.ERROR, Logger.Category.RECEIVER, TAG, "extractActivity()", e);
            // Any exception during extraction discards the partly built record, so nothing is
            // stored for this broadcast.
            adb = null;
        }
        if (adb == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The failure flag is cleared only once fine location permission is granted; commit writes
        // it synchronously.
        if (prefs.getBoolean("KEY_LOC_GOOGLE_API_CLIENT_FAILED", false)) {
            if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                prefs.edit().putBoolean("KEY_LOC_GOOGLE_API_CLIENT_FAILED", false).commit();
            }
        }
        /*
         * check if enough time has passed since last activity write. Or if the activity changed
		 */
        long lastActivityStoringTime = prefs.getLong("LAST_ACTIVITY_STORING_TIME", LorvivelTimeStampUtil.getInstance().getTime(context));
        // When no storing time is saved yet, the default is the current time, so the difference is
        // about zero. For example, last save at 1000000 ms and now at 1045000 ms gives 45000,
        // which is under 60000, so the record is skipped unless the activity changed.
        long timeDiffFromLastWrite = LorvivelTimeStampUtil.getInstance().getTime(context) - lastActivityStoringTime;
        // The default is STILL, so the first non-STILL activity after a fresh install counts as a
        // change.
        int lastActivityRecognized = prefs.getInt("KEY_LAST_ACTIVITY_DETECTED", DetectedActivity.STILL);

        boolean activityChanged = (lastActivityRecognized != adb.activityType);
        if ((timeDiffFromLastWrite >= 60 * 1000L) || activityChanged) {
            /*
             * write to db
			 */
            RecognitionTableHandler.getInstance().saveRecognition(context.getApplicationContext(), adb);
            // Success is recorded only when a row is actually saved; skipped broadcasts leave the
            // monitor record unfinished.
            sm.succeed(context, SystemMonitor.Info.COMPLETE);
            /*
             * update
			 */
            prefs.edit().putLong("LAST_ACTIVITY_STORING_TIME", LorvivelTimeStampUtil.getInstance().getTime(context)).apply();
        }
        // The steps source is marked "AR" for every extracted activity, whether or not it was
        // saved.
        StepsDataProvider.setStepsSource(context, "AR");

        if (adb.activityType != DetectedActivity.STILL) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.lorvivel.android.KEY_LAST_TIME_NOT_STILL_ACTIVITY_WAS_DETECTED", LorvivelTimeStampUtil.getInstance().getTime(context)).apply();
        }
        WakeupDetector wakeupDetector = WakeupDetector.getInstance();
        Context appContext = context.getApplicationContext();
        // The wake-up check uses the extracted type, not the stored one, so it runs even when the
        // save was skipped.
        int activityType = adb.activityType;
        // only moving or undetermined activities can indicate a wake up
        if ((activityType == DetectedActivity.ON_FOOT || activityType == DetectedActivity.TILTING || activityType == DetectedActivity.WALKING || activityType == DetectedActivity.UNKNOWN) && wakeupDetector.shouldReportWakeUp(appContext)) {
            wakeupDetector.onWakeUpDetected(appContext, adb);
            Logger.log(appContext, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.WAKEUP, wakeupDetector.TAG, "checkWakeUp()", "call to onWakeUpDetected");
        }
        // The last activity is updated on every extracted broadcast, so activityChanged compares
        // against the previous received activity, not the previous saved one.
        prefs.edit().putInt("KEY_LAST_ACTIVITY_DETECTED", adb.activityType).apply();


    }
}
