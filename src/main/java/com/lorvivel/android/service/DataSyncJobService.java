/*
 * Job service that asks the sync layer to sync with the server when needed and tags the request
 * with a source chosen from the local hour. The job stays active, because onStartJob returns true,
 * until the listener receives a request id and calls jobFinished.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.RequestIdListener;

import java.util.Calendar;
import java.util.UUID;

public class DataSyncJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        Calendar now = Calendar.getInstance();
        // Hours 23, 0 and 1 count as night: for example, 23:30 or 01:59 gives NightSyncJob, while
        // 02:00 gives DataSyncJobService.
        DataCollectionUtils.syncWithServerIfNecessary(getApplicationContext(), false,
                now.get(Calendar.HOUR_OF_DAY) >= 23 || now.get(Calendar.HOUR_OF_DAY) < 2 ?
                        SyncSource.NightSyncJob : SyncSource.DataSyncJobService ,
                new RequestIdListener() {
                    @Override
                    public void onRequestIdAssigned(UUID id) {
                        Logger.log(getApplicationContext(), Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK,
                                "DataSyncJobService", "onStartJob", "onSyncBundleComplete: " + id.toString());
                        jobFinished(params, false);
                    }
                });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The source in this stop log is always DataSyncJobService, even for a job that started at
        // night.
        String message = String.format("JobId: %d source: %s ", params.getJobId(), SyncSource.DataSyncJobService);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onStopJob()", message);
        return false;
    }
}
