/*
 * Intent-service form of RunningModeJob: reads the running-mode flag from each intent and passes
 * it to RunningModeRecorder on the worker thread.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.internal.RunningModeRecorder;

public class RunningModeService extends IntentService {

    public static final String SERVICE_NAME = "RunningModeService";
    public static final String THREAD_NAME = "RunningModeServiceThread";

    public RunningModeService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Thread.currentThread().setName(THREAD_NAME);
        // A missing extra is recorded as false.
        boolean runningMode = intent.getBooleanExtra("com.lorvivel.EXTRA_RUNNING_MODE", false);
        RunningModeRecorder.logRunningMode(getApplicationContext(), runningMode);
    }

}
