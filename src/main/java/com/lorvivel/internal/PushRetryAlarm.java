/*
 * Holds the retry alarm state that AuthenticateManager.schedulePushRequest reuses: the alarm
 * service, the current intent and pending intent, and a retry count starting at 0 that sets the
 * backoff exponent.
 */
package com.lorvivel.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the alarm state used to retry push requests.
 */

public class PushRetryAlarm {
    public Intent retryIntent;
    public PendingIntent retryPendingIntent;
    public AlarmManager alarmManager;
    public long retryCount;


    public PushRetryAlarm(Context context) {
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        retryCount = 0;
    }
}
