/*
 * Runs a push request as a scheduled job. onStartJob reads the request code from the job extras
 * and hands it to AuthenticateManager, which answers asynchronously through a ResponseListener.
 * Both callbacks finish the job with the same reschedule decision, which comes from the shared
 * AuthenticateManager state and not from whether the request succeeded. onStopJob cancels the
 * queued requests by tag and returns that same decision to the system.
 */
package com.lorvivel.android.authentication;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.internal.AuthenticateManager;
import com.lorvivel.internal.RequestManager;
import com.lorvivel.internal.ResponseListener;

public class PushRequestJobService extends JobService {
    public static final int jobId = 0;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onStartJob()", null);

        // A missing extra gives null here, and that null is passed on to sendPushRequest
        // unchanged.
        String requestCode = (String) params.getExtras().get("REQUEST_CODE");

        AuthenticateManager.getInstance(getApplicationContext()).sendPushRequest(getApplicationContext(), requestCode, new ResponseListener() {
            @Override
            public void onResultError(String s, Object o) {
                AuthenticateManager authState = AuthenticateManager.getInstance(getApplicationContext());
                boolean expired = authState.isAuthExpired(getApplicationContext());
                // The job is rescheduled only while authentication is neither
                // authenticated-or-failed nor expired; if either check is true, the job ends for
                // good.
                jobFinished(params, !(authState.isAuthenticatedOrFailed() | expired));
                Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.JOB_SERVICE, Logger.Type.CALLBACK, "", "sendPushRequest()", "Failed: " + s);
            }

            @Override
            public void onResultSuccess(BaseResponseData baseResponseData, Object o) {
                AuthenticateManager authState = AuthenticateManager.getInstance(getApplicationContext());
                boolean expired = authState.isAuthExpired(getApplicationContext());
                jobFinished(params, !(authState.isAuthenticatedOrFailed() | expired));
                Logger.log(getApplicationContext(), Logger.Level.INFO, Logger.Category.JOB_SERVICE, Logger.Type.CALLBACK, "", "sendPushRequest()", "Success");
            }
        });

        // Returning true tells the system the work is still running, so the job stays active until
        // one of the callbacks calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        String requestTag = (String) params.getExtras().get("REQUEST_TAG");
        // Cancels the requests queued under the tag taken from the extras, in the request queue
        // shared through RequestManager.
        RequestManager.getInstance(getApplicationContext()).requestQueue.cancelAll(requestTag);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(),"onStopJob()", "Cancel all push requests");
        AuthenticateManager authState = AuthenticateManager.getInstance(getApplicationContext());
        boolean expired = authState.isAuthExpired(getApplicationContext());
        boolean reschedule = !(authState.isAuthenticatedOrFailed() | expired);
        return reschedule;
    }

}
