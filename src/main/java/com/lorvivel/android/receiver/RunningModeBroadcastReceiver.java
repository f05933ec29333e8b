package com.lorvivel.android.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.lorvivel.android.service.RunningModeJob;
import com.lorvivel.android.service.RunningModeService;

/**
 * Records when the device starts running (boot) and stops (shutdown) into the running_mode table:
 * through RunningModeJob from API 26, RunningModeService below.
 */
public class RunningModeBroadcastReceiver extends BroadcastReceiver {

    public static final String EXTRA_RUNNING_MODE = "com.lorvivel.EXTRA_RUNNING_MODE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        boolean runningMode;
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
                runningMode = true;
                break;
            case Intent.ACTION_SHUTDOWN:
                runningMode = false;
                break;
            default:
                return;
        }
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean(EXTRA_RUNNING_MODE, runningMode);
                JobInfo.Builder builder = new JobInfo.Builder(802160648, new ComponentName(appContext, RunningModeJob.class));
                builder.setExtras(extras);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                builder.setOverrideDeadline(0L);
                jobScheduler.schedule(builder.build());
            }
        } else {
            Intent service = new Intent(appContext, RunningModeService.class);
            service.putExtra(EXTRA_RUNNING_MODE, runningMode);
            appContext.startService(service);
        }
    }
}
