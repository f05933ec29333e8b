/*
 * Runs one scan cycle as a WorkManager task: starts location collection, refreshes device states
 * and marks the steps source, then, when 15 minutes have passed since the last recorded scan,
 * starts the LogsCollector collectors. The collector's completion callback calls onStopped, which
 * stops the keep-alive service and stamps the scan time that gates the next cycle.
 */
package com.lorvivel.android.service;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.android.utils.DeviceStateMonitor;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.StepsDataProvider;
import com.lorvivel.internal.CompletionCallback;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.LocationDataStarter;
import com.lorvivel.internal.LogsCollector;
import com.lorvivel.internal.SecurePreferences;

public class ScanWork extends Worker {

    public ScanWork(Context context, WorkerParameters params){
        super(context, params);
    }

    @Override
    public Result doWork() {
        LocationDataStarter.startLocation(getApplicationContext());
        // Completion is routed into onStopped, so the scan time is stamped when collection
        // finishes, not when doWork returns.
        LogsCollector collector = new LogsCollector(getApplicationContext(), new CompletionCallback() {
            @Override
            public void onComplete() {
                onStopped();
            }
        });
        // Only logged; the cycle goes on even while a collection is in progress.
        if (collector.isCollecting()) {
            Logger.log(getApplicationContext(), Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.SCAN, "ScanJobService", "onStartJob", "Remote devices scanning in process");
        }
        DeviceStateMonitor.refreshStates(getApplicationContext(), 3);
        boolean shouldScan = DataCollectionUtils.isIntervalElapsed(getApplicationContext(), "KEY_LAST_SCAN_DATA",
                900000L);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,Logger.Type.SCAN,getClass().getSimpleName(),"onStartJob()"," shouldScan = "+shouldScan);
        StepsDataProvider.setStepsSource(getApplicationContext(), "SCAN");
        // With no scan due, the collectors don't start, so this cycle does not stamp a new scan
        // time through the callback.
        if(shouldScan) {
            // The keep-alive service is started only when isOreoAndTargetSdk26 is false; onStopped
            // applies the same test before stopping it.
            if (!DeviceUtils.isOreoAndTargetSdk26(getApplicationContext())) {
                Intent serviceToStart = new Intent(getApplicationContext(), KeepAliveSyncIntentService.class);
                getApplicationContext().startService(serviceToStart);
            }
            collector.startCollectors();
        }
        // Success is returned right after the collectors start, without waiting for them.
        return Result.success();
    }

    /**
     * Called by the collector's callback and by WorkManager when it stops the work; either way the
     * current time is saved under KEY_LAST_SCAN_DATA, restarting the 15-minute interval.
     */
    @Override
    public void onStopped() {
        if (!DeviceUtils.isOreoAndTargetSdk26(getApplicationContext())) {
            Intent serviceToStop = new Intent(getApplicationContext(), KeepAliveSyncIntentService.class);
            getApplicationContext().stopService(serviceToStop);
        }
        SecurePreferences.getInstance(getApplicationContext()).prefs.edit().putLong("KEY_LAST_SCAN_DATA",System.currentTimeMillis()).apply();
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,Logger.Type.SCAN,"ScanJobService","onStopJob()",null);
    }
}
