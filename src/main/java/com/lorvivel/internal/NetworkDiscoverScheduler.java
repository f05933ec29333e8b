package com.lorvivel.internal;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;

import com.lorvivel.android.workers.NetworkDiscoverWorker;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the periodic network discovery work.
 */

public class NetworkDiscoverScheduler extends AbstractScanCommand {

    public Context context;

    public NetworkDiscoverScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean start() {
        // "27324" is the tag of the network discovery work
        ScheduleJobManager.getInstance(context).schedulePeriodicTask("27324", 120L, TimeUnit
                .MINUTES, NetworkDiscoverWorker.class, ExistingPeriodicWorkPolicy.REPLACE);
        return true;
    }

    @Override
    public void stop() {
        // This must use the same "27324" string as start. It cancels every work item carrying
        // that tag.
        WorkManager workManager = WorkManager.getInstance(ScheduleJobManager.getInstance(context)
                .context);
        workManager.cancelAllWorkByTag("27324");
    }
}
