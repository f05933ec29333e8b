/*
 * Runs a one-shot timer that fires at the next whole minute of wall-clock time after an activity
 * arrives. It then starts ActivityRecognitionIntentService with ACTIVITY_TIMER_DONE so that
 * service closes its minute. onStartCommand rebuilds the ArResult from the ACTIVITY_DATA JSON,
 * startTimerForActivity computes the delay, and scheduleTimer queues a task on a single-thread
 * executor. timerRunning stays true from scheduling until onTimerElapsed or onDestroy, and
 * activities arriving in between start no new timer.
 */
package com.lorvivel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.wtf.ArResult;
import com.lorvivel.wtf.DateFormatter;
import com.lorvivel.wtf.Logger;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ActivityRecognitionTimerService extends Service {
    private ScheduledExecutorService timerExecutor;
    private boolean timerRunning = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent; that case is logged
        // and passed to the superclass.
        if (intent == null) {
            Logger.getInstance(getApplicationContext()).log("Error", getClass().getSimpleName() + " : intent is null");
            return super.onStartCommand(intent, flags, startId);
        }

        String activityRawData = intent.getStringExtra("ACTIVITY_DATA");
        Logger.getInstance(getApplicationContext()).log("ActRec", "activityReceived::activity raw data: " + activityRawData);
        // Missing or malformed data is logged and no timer starts, yet the service still returns
        // START_STICKY.
        try {
            ArResult receivedActivity = new ArResult(getApplicationContext(), new JSONObject(activityRawData));
            startTimerForActivity(receivedActivity);
        } catch (Exception e) {
            Logger.getInstance(getApplicationContext()).logException("Error", "Error parsing activity raw data", e);
        }
        return START_STICKY;
    }

    private void startTimerForActivity(ArResult currentActivity) {
        if (timerRunning) {
            Logger.getInstance(getApplicationContext()).log("ActRec", "Timer already running, no need to start it for current activity " + currentActivity.getLabel() + " : " + currentActivity.getTimestamp());
            return;
        }

        // The delay depends on the current time, not the activity timestamp, which is only logged.
        long currentTime = System.currentTimeMillis();
        Logger.getInstance(getApplicationContext()).log("ActRec", "Timer " + "CurrentTime = " + currentTime + "(" + DateFormatter.format(currentTime, "yyyy-MM-dd HH:mm:ss") + ") ActivityTime = " + currentActivity.getTimestamp() + "(" + DateFormatter.format(currentActivity.getTimestamp(), "yyyy-MM-dd HH:mm:ss") + ")");
        long nextMinuteEnd = nextMinuteStart(currentTime);
        Logger.getInstance(getApplicationContext()).log("ActRec", "Timer " + "next = " + nextMinuteEnd + "(" + DateFormatter.format(nextMinuteEnd, "yyyy-MM-dd HH:mm:ss") + ")");
        // At 12:34:56.789 the end is 12:35:00.000, so the delay is 3211 ms. Exactly on a minute
        // boundary, the delay is a full 60000 ms.
        long timerLength = nextMinuteEnd - currentTime;
        scheduleTimer(timerLength);
    }

    /**
     * timerRunning is cleared first, so the next activity can schedule a new timer; then the
     * timer-done intent is sent.
     */
    final void onTimerElapsed() {
        timerRunning = false;
        if (getApplicationContext() != null) {
            Logger.getInstance(getApplicationContext()).log("ActRec", "Timer finished running current timer");
        }
        Intent intent = new Intent(getApplicationContext(),
                ActivityRecognitionIntentService.class);
        intent.putExtra("ACTIVITY_TIMER_DONE", true);
        startService(intent);
    }

    /**
     * Truncates to the start of the current minute in the default time zone, then adds one minute.
     */
    private long nextMinuteStart(long nowTime) {
        Calendar minuteCal = Calendar.getInstance();
        minuteCal.setTimeInMillis(nowTime);
        minuteCal.set(Calendar.SECOND, 0);
        minuteCal.set(Calendar.MILLISECOND, 0);
        minuteCal.add(Calendar.MINUTE, 1);

        return minuteCal.getTimeInMillis();
    }

    private void scheduleTimer(long length) {
        timerRunning = true;
        // The executor is created once and reused for every later timer until onDestroy discards
        // it.
        if (timerExecutor == null) {
            timerExecutor = Executors.newScheduledThreadPool(1);
        }
        timerExecutor.schedule(new ActivityTimerTask(this),
                length, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timerRunning = false;
        if (timerExecutor != null) {
            // shutdownNow drops a pending timer, so no timer-done intent is sent for it.
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
    }
}
