/*
 * Schedules background work with WorkManager under caller-chosen unique names, either as a
 * recurring job or as a single delayed run. One lazily created instance keeps the application
 * context. Each call builds a request tagged with the name, attaches input data and constraints,
 * and enqueues it as unique work. A repeat call under the same name is therefore resolved by the
 * existing-work policy instead of adding a separate job.
 */
package com.lorvivel.internal;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lorvivel.android.utils.Logger;

import java.util.concurrent.TimeUnit;

public class ScheduleJobManager {
    public Context context;

    public PeriodicWorkRequest.Builder periodicBuilder;
    public static volatile ScheduleJobManager instance;

    public ScheduleJobManager(Context context) {
        // The application context is kept so the shared instance never holds the caller's Activity
        // or Service.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the context passed on
     * later calls is ignored.
     */
    public static ScheduleJobManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScheduleJobManager.class) {
                if (instance == null)
                    instance = new ScheduleJobManager(context);
            }
        }
        return instance;
    }

    public void schedulePeriodicTask(String tag, long time, TimeUnit unit, Class workerClass, ExistingPeriodicWorkPolicy policy) {
        Logger.getInstance(context).log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, "ScheduleJobManager", "scheduleRecurringTask", tag + " interval:");
        // The worker receives its own tag under the "work" key, the only input data a periodic job
        // gets.
        Data myData = new Data.Builder().putString("work", tag).build();
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(workerClass, time, unit).addTag(tag);
        // The builder of the most recent periodic call is kept, and each call overwrites it.
        periodicBuilder = builder;
        // No constraints are set, so periodic work runs whatever the network or charging state.
        Constraints constraints = new Constraints.Builder().build();
        PeriodicWorkRequest request = builder.setInputData(myData).setConstraints(constraints).build();
        // The policy decides whether an existing periodic job with this tag is kept or replaced.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(tag, policy, request);
    }

    /**
     * @param tag      Worker name
     * @param delay    Time delay to start work
     * @param unit     Time unit of the delay
     * @param workerClass  worker class to run
     * @param myData   input data handed to the worker
     */
    public void scheduleOneTimeTask(String tag, long delay, TimeUnit unit, Class workerClass, Data myData) {
        // NOT_REQUIRED lets the one-time work start without any network.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build();

        OneTimeWorkRequest mRequest = new OneTimeWorkRequest.Builder(workerClass)
                .addTag(tag)
                .setConstraints(constraints)
                .setInputData(myData)
                .setInitialDelay(delay, unit)
                .build();

        // APPEND chains this request after pending work with the same name, so repeated calls run
        // in order instead of replacing one another.
        WorkManager.getInstance(context).enqueueUniqueWork(tag,
                ExistingWorkPolicy.APPEND,
                mRequest);

    }
}
