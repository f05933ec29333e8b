/*
 * Refreshes the stored token as a scheduled job, off the main thread. On start it may skip the run
 * entirely; otherwise it hands a refresh-and-save task to the background executor. When that task
 * ends, it reports completion through jobFinished, whether the refresh succeeded, returned null or
 * threw a VolleyError.
 */
package com.lorvivel.core.credential.executors.js;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.BackgroundExecutor;
import com.lorvivel.internal.Token;
import com.lorvivel.internal.TokenNetwork;

public class RefreshTokenJS extends JobService {
    public static final int JOB_ID = 0;

    @Override
    public boolean onStartJob(final JobParameters params) {

        // Runs by default. Only devices below Android N (API 24) can skip, by comparing the
        // current time with the "schedule_timestamp" extra, which reads as 0 when absent.
        boolean needsScheduling = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            long scheduleTimestamp = params.getExtras().getLong("schedule_timestamp", 0l);
            // skip the refresh when the job was scheduled less than a minute ago
            if ((LorvivelTimeStampUtil.getInstance().getTime(getApplicationContext()) - scheduleTimestamp) < 60000) {
                needsScheduling = false;
            }
        }
        if (needsScheduling) {
            // The task runs on the background executor because onStartJob is called on the main
            // thread; the job stays open until jobFinished inside the task.
            BackgroundExecutor.getInstance().runInBackground(getApplicationContext(), "RefreshTokenJS", new Runnable() {
                @Override
                public void run() {
                    TokenNetwork tokenNetwork = new TokenNetwork();
                    try {
                        Token token = tokenNetwork.refreshToken(getApplicationContext());
                        // A null token is neither saved nor logged, but the job still finishes
                        // normally.
                        if (token != null) {
                            tokenNetwork.saveToken(getApplicationContext(), token);
                            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.CREDENTIALS, Logger.Type.DEFAULT, "RefreshTokenJS", "onStartJob()", "Token has been refreshed successfully");
                        }
                    } catch (VolleyError e) {
                        Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.CREDENTIALS, Logger.Type.DEFAULT, "RefreshTokenJS", "onStartJob()", e.getMessage());
                    }
                    // Reached on every path through the task, including after a caught
                    // VolleyError; false asks the scheduler not to retry this run.
                    jobFinished(params, false);
                }
            });
            // true tells the scheduler that work continues asynchronously; the false below ends
            // the job at once when the refresh was skipped.
            return true;
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a job stopped early by the system is not rescheduled; the background task
        // itself is not cancelled here.
        return false;
    }
}
