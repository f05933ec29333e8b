/*
 * Schedules periodic scanning through WorkManager instead of a collector. start reads the periodic
 * interval from the remote configuration and registers ScanWork under a fixed tag, and stop
 * cancels all work carrying that tag. start is overridden without the isCollectionEnabled check,
 * createCollector returns null and sync reports -1.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;

import com.lorvivel.android.service.ScanWork;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.ScheduleJobManager;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.SecurePreferences;

import java.util.concurrent.TimeUnit;

public class ScanDataProvider extends DataProvider {

    public long intervalMillis;

    public ScanDataProvider(Context context, DataType dataType) {
        super(dataType);

        this.context = context.getApplicationContext();
        this.started = false;
    }

    @Override
    public AbstractScanCommand createCollector() {
        return null;
    }

    public void start() {
        SecurePreferences prefs = SecurePreferences.getInstance(context);
        RemoteConfig rc = new RemoteConfig(prefs.getRemoteConfiguration(), context);
        // Kept in a field so the interval last used for scheduling stays readable; it is passed on
        // as milliseconds.
        intervalMillis = rc.getPeriodicScanInterval();

        // "27323" is the tag of the periodic scan work
        ScheduleJobManager.getInstance(context).schedulePeriodicTask(
            "27323",
            intervalMillis,
            TimeUnit.MILLISECONDS,
            ScanWork.class,
            ExistingPeriodicWorkPolicy.REPLACE);
        started = true;
    }

    @Override
    public int sync(boolean fastScan, SyncSource syncSource) {
        return -1;
    }

    @Override
    public void stop() {
        // Cancels by the same tag used in start, through the context held by the job manager.
        WorkManager.getInstance(ScheduleJobManager.getInstance(context).context).cancelAllWorkByTag("27323");
        started = false;
    }
}
