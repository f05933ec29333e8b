/*
 * Passes each received intent's extras to StateAlertHelper on the IntentService worker thread.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.internal.StateAlertHelper;

public class StateAlertService extends IntentService {

    public static final String SERVICE_NAME = "StateAlertService";

    public StateAlertService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service; then nothing is handled.
        // Null extras are passed on as they are.
        if(intent != null) {
            StateAlertHelper.handleStateAlert(getApplicationContext(), intent.getExtras());
        }
    }

}
