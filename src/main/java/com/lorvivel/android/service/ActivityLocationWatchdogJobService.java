/*
 * Job service that only logs debug entries when the system starts or stops the job. onStartJob
 * returns false, so the job counts as finished at once, and onStopJob returns false, so a stopped
 * job is not rescheduled.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;

public class ActivityLocationWatchdogJobService extends JobService{

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.AR, getClass().getSimpleName(), "onStartJob()", null);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.AR, getClass().getSimpleName(), "onStopJob()", null);
        return false;
    }
}
