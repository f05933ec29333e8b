package com.lorvivel.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.lorvivel.android.service.CommandJob;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;

public class CommandScheduler {

    public static void scheduleCommand(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            Context applicationContext = context.getApplicationContext();
            scheduleCommand(applicationContext, CommandFactory.create(applicationContext, intent));
        } else {
            context.getApplicationContext().startService(intent);
        }
    }

    /**
     * Schedules the command as a CommandJob carrying the command's JSON; a command the server
     * pushes (LorvivelPushHandler) comes here as it is, on every version.
     */
    public static void scheduleCommand(Context context, ServiceCommand command) {
        Context applicationContext = context.getApplicationContext();
        JobScheduler jobScheduler = (JobScheduler) applicationContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            if (command != null) {
                String commandJson = command.toJson().toString();
                if (!TextUtils.isEmpty(commandJson)) {
                    ComponentName componentName = new ComponentName(applicationContext.getApplicationContext(), CommandJob.class);
                    // Job id is derived from the command id
                    int jobId = command.command + 802160650;
                    JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
                    builder.setOverrideDeadline(0L);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                    PersistableBundle persistableBundle = new PersistableBundle();
                    persistableBundle.putString("EXTRA_COMMAND", commandJson);
                    builder.setExtras(persistableBundle);
                    jobScheduler.schedule(builder.build());
                }
            }
        }
    }

    public static void executeCommand(Context context, ServiceCommand serviceCommand) {
        if (serviceCommand != null) {
            try {
                if (serviceCommand.isExclusive()) {
                    serviceCommand.execute();
                    return;
                }
                if (serviceCommand.canRetry()) {
                    serviceCommand.onPrepare();
                }
                if (serviceCommand.requiresNetwork()) {
                    if (DeviceUtils.isNetworkAvailable(context)) {
                        serviceCommand.execute();
                    } else {
                        serviceCommand.enqueue("No internet connection detected, not sending " + serviceCommand.command);
                    }
                }
            } catch (Exception e) {
                Logger logger = Logger.getInstance(context);
                Logger.Level level = Logger.Level.ERROR;
                Logger.Category category = Logger.Category.SERVICE;
                Logger.logException(logger.context, level, category, "CommandService", "onHandleWork()", e);
            }
        }
    }

}
