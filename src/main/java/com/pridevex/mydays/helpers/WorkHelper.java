/*
 * Runs a background job in one of two ways, chosen by Android version. On Android 8.0 and later it
 * enqueues a one-time WorkManager request for the worker class, copying the bundle extras into the
 * request's input data. On older versions it starts the IntentService directly with the same
 * extras. Callers pass both classes because each device uses only one of them.
 */
package com.pridevex.mydays.helpers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import java.util.HashMap;
import java.util.Map;

public class WorkHelper {

    public static void executeWork(Context context, Class<? extends IntentService> serviceClazz, Class<? extends Worker> workerClass, Bundle extras) throws IllegalStateException
    {
        // From Android 8.0, startService can throw IllegalStateException while the app is in the
        // background. This branch avoids that by using WorkManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OneTimeWorkRequest.Builder uploadImageWorkRequestBuilder = new OneTimeWorkRequest.Builder(workerClass);

            if (extras != null) {
                // Extras to data
                Data.Builder dataBuilder = new Data.Builder();
                Map<String, Object> input = new HashMap<String, Object>();
                for (String key : extras.keySet())
                    input.put(key, extras.get(key));
                // Data accepts only primitives, Strings and their arrays. An extra of any other
                // type makes this call throw IllegalArgumentException.
                dataBuilder.putAll(input);

                uploadImageWorkRequestBuilder.setInputData(dataBuilder.build());
            }

            OneTimeWorkRequest uploadImageWork = uploadImageWorkRequestBuilder.build();
            WorkManager.getInstance().enqueue(uploadImageWork);
        } else {
            // Older versions start the service directly
            Intent intent = new Intent(context, serviceClazz);
            if (extras != null) {
                intent.putExtras(extras);
            }
            // On these older versions the extras reach the service unchanged as a Bundle.
            context.startService(intent);
        }
    }

}
