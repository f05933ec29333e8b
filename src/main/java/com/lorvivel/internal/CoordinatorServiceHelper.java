/*
 * Starts or stops all coordinated tasks, choosing how to reach the coordinator by platform level.
 * On API 26 and above, startCoordination schedules a CoordinatorJob through JobScheduler. Below
 * that, it starts CoordinatorService with an intent. Both carry the boolean under the same
 * "com.lorvivel.COORDINATION_ACTION" key. onStartCommand takes that flag and calls
 * AppContextHolder to start every task when it is true, or stop them when it is false.
 */
package com.lorvivel.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.lorvivel.android.coordinate.CoordinatorJob;
import com.lorvivel.android.coordinate.CoordinatorService;
import com.lorvivel.android.utils.Logger;

public class CoordinatorServiceHelper {
    /**
     * One fixed job id is used for every schedule call, so JobScheduler replaces a pending
     * coordinator job instead of stacking a second one.
     */
    private static final int JOB_ID = 802160647;

    public static void startCoordination(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            // startCoordination always passes true, so only scheduleJob callers can request a
            // stop.
            scheduleJob(context, true);
            return;
        }
        Intent intent = new Intent(context, CoordinatorService.class);
        intent.putExtra("com.lorvivel.COORDINATION_ACTION", true);
        context.startService(intent);
    }

    public static void scheduleJob(Context context, boolean z) {
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Without a JobScheduler service the call does nothing and schedules no job.
        if (jobScheduler != null) {
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, CoordinatorJob.class));
            // A zero override deadline lets the job run immediately, and no network type is
            // required, so no constraint delays it.
            builder.setOverrideDeadline(0L);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putBoolean("com.lorvivel.COORDINATION_ACTION", z);
            builder.setExtras(persistableBundle);
            jobScheduler.schedule(builder.build());
        }
    }

    /**
     * true starts all tasks and false stops them. Exceptions are printed and not
     * rethrown.
     */
    public static void onStartCommand(Context context, boolean isCoordinationAction) {
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, "CoordinatorServiceHelper", "onStartCommand()", "Coordinator start [" + isCoordinationAction + "]");
        try {
            if (isCoordinationAction) {
                AppContextHolder.getInstance().startAllTasks(context);
            } else {
                AppContextHolder.getInstance().stopAllTasks(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
