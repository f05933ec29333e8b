/*
 * Tracks running JobService instances by job id so that a job can be finished later through
 * finishJob, which tells the system the job ended, drops the entry and logs it.
 */
package com.lorvivel.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;

import java.util.HashMap;

public class JobServiceManager {

    /**
     * Nothing in this class adds entries; callers must put each service here for finishJob to find
     * it.
     */
    public HashMap<Integer, JobService> activeJobs;

    public JobServiceManager() {
        activeJobs = new HashMap<Integer, JobService>();
    }

    public boolean finishJob(JobParameters jobParameters, boolean needsRescheduled) {
        if (jobParameters == null) {
            return false;
        }
        int jobId = jobParameters.getJobId();

        // A null parameter set or an id with no entry returns false, and jobFinished is not
        // called.
        JobService activeJob = activeJobs.get(jobId);

        if (activeJob != null) {

            activeJob.jobFinished(jobParameters, needsRescheduled);
            activeJobs.remove(jobId);

            // LOG
            String jobName = activeJob.getClass().getSimpleName();
            String msg = String.format("Job: %s JobId: %d", jobName, jobId);
            Logger.log(activeJob, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, "JobServiceManager",
                    "finishJob()", msg);

            return true;
        }

        return false;
    }
}
