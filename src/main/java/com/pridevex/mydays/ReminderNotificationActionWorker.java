/*
 * WorkManager worker that passes its input Data as a map to
 * ReminderNotificationActionService.handleWork. It fails without calling that method when the
 * input lacks reminder_type_name.
 */
package com.pridevex.mydays;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;

public class ReminderNotificationActionWorker extends Worker {
    public ReminderNotificationActionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Map<String, Object> extras = data.getKeyValueMap();

        if(extras.isEmpty() || !extras.containsKey("reminder_type_name")){
            return Result.failure();
        }

        // Success is returned even when handleWork exits early because the user or the action is
        // missing.
        ReminderNotificationActionService.handleWork(getApplicationContext(), extras);
        return Result.success();
    }
}
