package com.lorvivel.android.coordinate;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lorvivel.internal.CoordinatorServiceHelper;

public class CoordinatorService extends IntentService {

    public CoordinatorService(){
        super("CoordinatorService");
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else.
     *
     * @param intent description of the task to be performed
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // The thread is renamed for this intent, and any Throwable is caught and logged so a failing
        // intent never stops the later ones.
        try{
            Thread.currentThread().setName("CoordinatorServiceThread");
            // As in CoordinatorJob, an absent extra defaults to true.
            boolean isCoordinationAction = intent.getBooleanExtra("com.lorvivel.COORDINATION_ACTION", true);

            CoordinatorServiceHelper.onStartCommand(getApplicationContext(), isCoordinationAction);
        } catch (Throwable e) {
            Log.e("CoordinatorService", "Failed to handle coordination intent", e);
        }
    }
}
