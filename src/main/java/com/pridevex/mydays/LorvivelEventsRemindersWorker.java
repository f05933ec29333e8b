/*
 * WorkManager entry point for the same event handling as the intent service: it reads the event
 * name from input data under the shared extra key and passes it to handleEventName.
 */
package com.pridevex.mydays;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class LorvivelEventsRemindersWorker extends Worker {
    public LorvivelEventsRemindersWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }
    @Override
    public ListenableWorker.Result doWork() {

        String eventName = getInputData().getString(LorvivelEventsRemindersIntentService.EXTRA_EVENT_NAME);

        // A missing name fails the work. Otherwise the work reports success, even when
        // handleEventName caught and logged an exception.
        if (eventName != null)
        {
            LorvivelEventsRemindersIntentService.handleEventName(getApplicationContext(), eventName);

            return ListenableWorker.Result.success();
        }
        else
        {
            return ListenableWorker.Result.failure();
        }
    }
}
