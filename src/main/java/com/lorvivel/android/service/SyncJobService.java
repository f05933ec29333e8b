package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.SignalStrengthListener;
import com.lorvivel.internal.BackgroundExecutor;
import com.lorvivel.internal.Marker;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.SyncManager;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Hourly job (802160645, scheduled by AppContextHolder.startAllTasks): takes one signal strength
 * reading (SignalStrengthListener stops listening after it), stores a snapshot of the device
 * states and runs the secondary collections sync (device state, debug logs, and the monitoring
 * records, whose 50-minute interval fits this hourly job).
 * SyncSecondaryCollectionsIntentService does the same work without the job.
 */
public class SyncJobService extends JobService implements Marker {

    public TelephonyManager telephonyManager;
    public PhoneStateListener phoneStateListener;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context appContext = getApplicationContext();
        if (!SecurePreferences.getInstance(appContext).isLoggedIn()) {
            return false;
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneStateListener = new SignalStrengthListener(appContext, this);
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (SecurityException e) {
                Logger.logException(appContext, Logger.Level.ERROR, Logger.Category.JOB_SERVICE, "SyncJobService", "onStartJob()", e);
            }
        }
        BackgroundExecutor.getInstance().runInBackground(appContext, "SyncJobServiceThread", new Runnable() {
            @Override
            public void run() {
                syncSecondaryCollections(appContext);
                jobFinished(params, false);
            }
        });
        return true;
    }

    public static void syncSecondaryCollections(Context context) {
        DeviceStateCollector.logAllStates(context);
        SyncManager.getInstance().startSync(context, false, SyncSource.ScheduledSync,
                SyncType.DEVICE_STATE, SyncType.DEBUG_LOGS, SyncType.MONITORING);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
