/*
 * Job entry point that runs the coordination work off the main thread through BackgroundExecutor.
 * It reads the coordination flag from the extras, with a default of true.
 */
package com.lorvivel.android.coordinate;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.internal.CoordinatorServiceHelper;
import com.lorvivel.internal.BackgroundExecutor;

public class CoordinatorJob extends JobService {
    public static final int jobId = 0;

    @Override
    public boolean onStartJob(final JobParameters params) {
        BackgroundExecutor.getInstance().runInBackground(getApplicationContext(), "CoordinatorJobServiceThread", new Runnable() {
            @Override
            public void run() {
                boolean isCoordinationAction = params.getExtras().getBoolean("com.lorvivel.COORDINATION_ACTION", true);
                CoordinatorServiceHelper.onStartCommand(getApplicationContext(), isCoordinationAction);
                // The job finishes without rescheduling once the helper returns; onStopJob also
                // returns false, so an interrupted run is not retried.
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
