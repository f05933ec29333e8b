/*
 * Runs location work scheduled through JobScheduler by handing a LocationJobRunnable, built from
 * this service, a new LocationLogger and the job parameters, to the shared BackgroundExecutor, so
 * the work runs on a named background thread.
 */
package com.lorvivel.android.service.location;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.internal.BackgroundExecutor;
import com.lorvivel.internal.LocationJobRunnable;
import com.lorvivel.internal.LocationLogger;

public class LocationHandlerJob extends JobService
{
  @Override
  public boolean onStartJob(JobParameters params) {
    LocationLogger locationLogger = new LocationLogger(getApplicationContext());
    BackgroundExecutor.getInstance().runInBackground(getApplicationContext(),"LocationHandlerJobThread",new LocationJobRunnable(this, locationLogger, params));
    // Returning true tells the system the job is still running after this method returns, since
    // the runnable finishes it asynchronously.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    return false;
  }
}
