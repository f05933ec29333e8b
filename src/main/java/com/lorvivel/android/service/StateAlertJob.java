/*
 * Handles a state alert built from the job's extras through StateAlertHelper on a background
 * thread, then finishes the job without rescheduling.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.lorvivel.internal.BackgroundExecutor;
import com.lorvivel.internal.StateAlertHelper;

public class StateAlertJob extends JobService {

    public static final int initialStartId = 0;

    public StateAlertJob() {
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the work goes to BackgroundExecutor; returning
        // true keeps the job open until jobFinished.
        BackgroundExecutor.getInstance().runInBackground(getApplicationContext(),
                "StateAlertJobThread", new Runnable() {
                    @Override
                    public void run() {
                        onHandleIntent(params);
                    }
                });

        return true;
    }

    private void onHandleIntent(JobParameters params) {
        Bundle infoBundle = new Bundle();
        // Job extras are a PersistableBundle; copying them into a Bundle hands StateAlertHelper
        // the same type StateAlertService passes.
        infoBundle.putAll(params.getExtras());
        StateAlertHelper.handleStateAlert(getApplicationContext(), infoBundle);
        jobFinished(params,false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
