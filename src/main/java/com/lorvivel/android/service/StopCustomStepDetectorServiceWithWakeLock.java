/*
 * Does all its work in onStartJob on the main thread. The broadcast it sends reaches
 * StepDetectionService only while stopStepReceiver is registered, which happens in custom mode.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.AppContextHolder;

/**
 * Tells StepDetectionService to leave custom detection and resume the hardware detector, then
 * cancels job 802160640 through AppContextHolder.
 */
public class StopCustomStepDetectorServiceWithWakeLock extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,Logger.Type.DEFAULT,getClass().getSimpleName(),"onStartJob()",null);

        sendBroadcast(new Intent("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID"));

        AppContextHolder.getInstance().cancelJob(this, 802160640, null);

        // False tells the scheduler the work is already done, so no jobFinished call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT,getClass().getSimpleName(),"onStopJob()",null);
        return false;
    }
}
