/*
 * Logs a debug entry each time an intent reaches the IntentService worker thread and does nothing
 * else with the intent; the no-argument constructor sets the worker thread name.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;

public class ActivityLocationWatchdogIntentService extends IntentService {
    public ActivityLocationWatchdogIntentService(){
        super("ActivityLocationWatchdogIntentService");
    }

    public ActivityLocationWatchdogIntentService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LOCATION, getClass().getSimpleName(), "onHandleIntent()", null);

    }
}
