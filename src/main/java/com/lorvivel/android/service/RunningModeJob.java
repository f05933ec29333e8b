/*
 * Records a running-mode flag taken from the job's extras through RunningModeRecorder on a
 * background thread, then finishes the job without rescheduling.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.internal.BackgroundExecutor;
import com.lorvivel.internal.RunningModeRecorder;

public class RunningModeJob extends JobService {

    public static final int initialStartId = 0;

    public RunningModeJob() {
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the recording is handed to BackgroundExecutor;
        // returning true keeps the job open until onHandleIntent calls jobFinished.
        BackgroundExecutor.getInstance().runInBackground(getApplicationContext(),
                "RunningModeJobThread", new Runnable() {
                    @Override
                    public void run() {
                        onHandleIntent(params);
                    }
                });

        return true;
    }

    private void onHandleIntent(final JobParameters params) {
        // A missing extra reads as false.
        boolean runningMode = params.getExtras().getBoolean("com.lorvivel.EXTRA_RUNNING_MODE", false);
        RunningModeRecorder.logRunningMode(getApplicationContext(), runningMode);
        jobFinished(params,false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
