/*
 * Schedules token jobs with the platform JobScheduler: a persisted periodic RefreshTokenJS job and
 * a one-off UpgradeTokenJS job, each under its own fixed id so it can be replaced, cancelled or
 * looked up. The application context is held through a SoftReference. Every method returns early,
 * or returns false, when that context has been cleared or no scheduler service is available. The
 * pending checks go through isJobPending, which handles both older and newer API levels.
 */
package com.lorvivel.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.lorvivel.core.credential.executors.js.RefreshTokenJS;
import com.lorvivel.core.credential.executors.js.UpgradeTokenJS;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.lang.ref.SoftReference;

public class TokenJobScheduler extends TokenManager {
    /**
     * A soft reference does not keep the context alive, so each method re-reads it and checks it
     * for null.
     */
    public SoftReference<Context> contextRef;

    public TokenJobScheduler(Context context) {
        this.contextRef = new SoftReference<>(context.getApplicationContext());
    }

    @Override
    public void scheduleRefresh(long expirationTimeMillis) {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        final JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        final long currentTime =
                LorvivelTimeStampUtil.getInstance().getTime(context);
        // The argument is multiplied by 1000, so it is taken as seconds and compared with the
        // current time in milliseconds. Example: 1,000,000 s gives 1,000,000,000 ms; with the time
        // at 999,000,000 ms, remaining is 1,000,000 ms.
        final long expirationTime = expirationTimeMillis * 1000L ;
        long remaining = expirationTime - currentTime;
        // Cancelling first drops any existing refresh job so the new period replaces it.
        scheduler.cancel(802160656);
        JobInfo.Builder builder = new JobInfo.Builder(802160656, new ComponentName(context, RefreshTokenJS.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // From API 24 the period is the remaining time with a flex of half of it, for example
        // 1,000,000 ms with 500,000 ms of flex. Earlier versions use remaining minus one minute,
        // for example 940,000 ms, and store the scheduling time in the extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPeriodic(remaining, remaining / 2);
        } else {
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putLong("schedule_timestamp", LorvivelTimeStampUtil.getInstance().getTime(context));
            builder.setExtras(persistableBundle);
            builder.setPeriodic(remaining - 60000L);
        }
        // Persisted so the job survives a reboot, which requires the app to hold the
        // RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true);
        scheduler.schedule(builder.build());
    }

    @Override
    public void restoreSchedule() {

    }

    @Override
    public boolean isRefreshScheduled() {
        return isJobPending(802160656);
    }

    @Override
    public boolean isUpgradeScheduled() {
        return isJobPending(802160657);
    }

    @Override
    public void scheduleUpgrade() {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        final JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }

        // Replaces any pending upgrade job; with no latency or period set, the job may run as soon
        // as any network is available.
        scheduler.cancel(802160657);
        JobInfo.Builder builder = new JobInfo.Builder(802160657, new ComponentName(context, UpgradeTokenJS.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        scheduler.schedule(builder.build());
    }

    @Override
    public void scheduleUpgradeDelayed() {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        final JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }

        // There is no cancel here, but scheduling under an existing id replaces that job, so a
        // pending immediate upgrade becomes a delayed one.
        JobInfo.Builder builder = new JobInfo.Builder(802160657, new ComponentName(context, UpgradeTokenJS.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // the latency is a delay, not a point in time: 15 minutes
        builder.setMinimumLatency(900000L);
        scheduler.schedule(builder.build());
    }

    @Override
    public void cancelRefresh() {
        final Context context = contextRef.get();
        if (context == null) return;
        final JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.cancel(802160656);
    }

    public final boolean isJobPending(int jobId) {
        final Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        final JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }

        // getPendingJob needs API 24; older versions scan every pending job instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobInfo jobInfo = scheduler.getPendingJob(jobId);
            return jobInfo != null;
        } else {
            for (JobInfo jobInfoTemp : scheduler.getAllPendingJobs()) {
                boolean isJobPending = jobInfoTemp.getId() == jobId;
                if (isJobPending) {
                    return true;
                }
            }
        }
        return false;
    }
}
