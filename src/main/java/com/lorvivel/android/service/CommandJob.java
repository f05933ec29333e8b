/*
 * Job service that runs a command serialized as JSON in the job's EXTRA_COMMAND extra. onStartJob
 * hands the work to a background executor and returns true, so the job stays active until the
 * runnable calls jobFinished in its finally block, whether the command parsed and ran or threw.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.BackgroundExecutor;
import com.lorvivel.internal.CommandFactory;
import com.lorvivel.internal.CommandScheduler;
import com.lorvivel.internal.ServiceCommand;

import org.json.JSONObject;

/**
 * Handles scheduled Lorvivel commands as a job by spawning them into {@link CommandScheduler}
 */
public class CommandJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        BackgroundExecutor.getInstance().runInBackground(getApplicationContext(), "CommandJobThread", new Runnable() {
            @Override
            public void run() {
                try {
                    String remoteCommand = jobParameters.getExtras().getString("EXTRA_COMMAND");
                    JSONObject json = new JSONObject(remoteCommand);
                    ServiceCommand command = CommandFactory.create(getApplicationContext(), json);
                    CommandScheduler.executeCommand(getApplicationContext(), command);
                }catch (Exception e){
                    Logger logger = Logger.getInstance(getApplicationContext());
                    Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.SERVICE, "CommandJob", "onHandleWork()", e);
                }finally{
                    // Passing false means the job is not rescheduled for a retry.
                    jobFinished(jobParameters, false);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static final int defaultJobId = 0;
}
