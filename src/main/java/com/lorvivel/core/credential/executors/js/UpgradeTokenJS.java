/*
 * Upgrades the stored token as a scheduled job, doing the work on the background executor. When no
 * upgraded token was saved, it asks the token manager to schedule another upgrade attempt later.
 * onStartJob always returns true, and each run ends through jobFinished after the background task.
 */
package com.lorvivel.core.credential.executors.js;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.BackgroundExecutor;
import com.lorvivel.internal.RequestQueueFactory;
import com.lorvivel.internal.Token;
import com.lorvivel.internal.TokenNetwork;

public class UpgradeTokenJS extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {

        BackgroundExecutor.getInstance().runInBackground(getApplicationContext(), "UpgradeTokenJS", new Runnable() {
            @Override
            public void run() {
                TokenNetwork tokenNetwork = new TokenNetwork();
                // Stays false both for a null token and for a VolleyError, and either case leads
                // to the delayed retry below.
                boolean tokenUpgraded = false;
                try {
                    Token token = tokenNetwork.upgradeToken(getApplicationContext());
                    if (token != null) {
                        tokenNetwork.saveUpgradedToken(getApplicationContext(), token);
                        tokenUpgraded = true;
                        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.CREDENTIALS, Logger.Type.DEFAULT, "UpgradeTokenJS", "onStartJob()", "Token has been Upgraded successfully");
                    }
                }
                catch (VolleyError e)
                {
                    Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.CREDENTIALS, Logger.Type.DEFAULT, "UpgradeTokenJS", "onStartJob", e.getMessage());
                }
                if(!tokenUpgraded)
                {
                    // The retry goes through the token manager of a request queue built for this
                    // context, not through the job scheduler, since jobFinished is passed false.
                    RequestQueueFactory.createRequestQueue(getApplicationContext()).tokenManager.scheduleUpgradeDelayed();
                }
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a job stopped by the system is not rescheduled.
        return false;
    }
}
