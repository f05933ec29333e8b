/*
 * Runnable run when an activity-recognition timer ends: it marks the timer service's timer as
 * stopped and starts the activity recognition intent service with an extra saying the timer is
 * done.
 */
package com.lorvivel.internal;

import android.content.Intent;

import com.lorvivel.android.service.activity.ActivityRecognitionIntentService;
import com.lorvivel.android.service.activity.ActivityRecognitionTimerService;

public class ActivityTimerTask implements Runnable {
    public final ActivityRecognitionTimerService timerService;

    public ActivityTimerTask(ActivityRecognitionTimerService timerService) {
        this.timerService = timerService;
    }

    @Override
    public void run() {
        // The flag is cleared before startService is called, so it is already false when the
        // intent is sent.
        this.timerService.timerRunning = false;
        Intent startIntent = new Intent(this.timerService.getApplicationContext(), ActivityRecognitionIntentService.class);
        startIntent.putExtra("ACTIVITY_TIMER_DONE", true);
        this.timerService.startService(startIntent);
    }
}
