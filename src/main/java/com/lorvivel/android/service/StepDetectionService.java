/*
 * Counts steps into per-minute totals and writes each finished minute to the steps log, passing
 * its count to WakeupDetector.checkWakeUp. On create it starts a background handler thread, then
 * uses the hardware step detector when DeviceUtils reports one, otherwise a custom detector
 * service whose broadcasts each count as one step. Hardware mode pairs a one-shot listener that
 * aligns sensor time with app time and a batched counting listener; a long fast streak can switch
 * to custom mode, and a stop broadcast switches back. Each start command posts one message that
 * flushes batched events or closes an idle minute.
 */
package com.lorvivel.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.database.StepsLoggingTableHandler;
import com.lorvivel.android.service.stepdetection.CustomStepDetectorServiceWithWakelock;
import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.WakeupDetector;

public class StepDetectionService extends Service {

    public Looper looper;
    public StepHandler handler;
    public static final int DEFAULT_ID = 0;

    /**
     * Static and synchronized on the class, so it shares one lock with the minute check in
     * StepHandler. Example: with lastMinute 120,000 and stepCount 4, a step at 185,000 ms falls in
     * minute 3 instead of 2, so 4 steps are logged for 120,000, lastMinute becomes 180,000 and
     * stepCount ends at 1.
     */
    public static synchronized void countStep(StepDetectionService service, long timeStamp, int source) {
        // is this event on a different minute than the last one?
        if (service.lastMinute / 1000L / 60L != timeStamp / 1000L / 60L) {
            // we are on a new minute - we have to save the last count because the received event
            // belongs to a new minute.
            long newMinute = service.roundToMinute(timeStamp);

            // store the finished minute's count, if any
            if (service.stepCount != 0) {
                // The row is stored with the source passed along with the step that opened the new
                // minute.
                StepsLoggingTableHandler.getInstance().insertStepsLog(service,
                        service.lastMinute, service.stepCount, source,
                        "STEPS_SERVICE");

                // checkWakeUp only ever sees non-zero minute counts.
                WakeupDetector.getInstance().checkWakeUp(service, service.stepCount);
            }

            // reset the counter to 0, because from this point we are in a new minute.
            service.stepCount = 0;
            // update the minute we are currently monitoring
            service.lastMinute = newMinute;

        }
        // increment the minute steps count
        service.stepCount++;
    }

    /**
     * Runs on the service's HandlerThread, so messages are handled one at a time, off the main
     * thread.
     */
    public final class StepHandler extends Handler {
        public StepHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // While the counting listener is registered, a message only asks the sensor to deliver
            // batched events now; those reach countStep, which closes minutes itself. The minute
            // check below runs only when that listener is null.
            if(sensorManager != null && customListener != null) {
                // force refresh
                sensorManager.flush(customListener);
                return;
            }

            // compare between current minute and the last minute we monitored
            synchronized (StepDetectionService.class) {
            // Closes a minute when app time has moved past it with no step to do so. Example:
            // lastMinute 180,000 and time 250,000 give minutes 3 and 4, so the count is logged
            // with source 3 and lastMinute becomes 240,000.
            if (LorvivelTimeStampUtil.getInstance().getTime(getApplicationContext()) / 1000L / 60L != lastMinute / 1000L / 60L) {
                if(stepCount > 0) {
                    StepsLoggingTableHandler.getInstance().insertStepsLog(StepDetectionService.this,
                            lastMinute, stepCount, 3, "STEPS_SERVICE");

                    WakeupDetector.getInstance().checkWakeUp(StepDetectionService.this, stepCount);
                }

                stepCount = 0;
                lastMinute = roundToMinute(LorvivelTimeStampUtil.getInstance().getTime(getApplicationContext()));
            }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, repeated ones included, posts one message, so each start triggers one flush
        // or minute check.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * step count
     */
    public long lastMinute;
    /**
     * Steps counted in the minute starting at lastMinute; zeroed when a minute closes and when
     * either detection mode stops.
     */
    public int stepCount;

    /**
     * Milliseconds to add to a sensor event time (converted from nanoseconds) to get app time;
     * Long.MIN_VALUE means not yet calibrated.
     */
    public long timeOffset = Long.MIN_VALUE;

    /**
     * Truncates to the start of the minute by integer division: 185,000 gives 180,000.
     */
    public final long roundToMinute(long time) {
        return time / 60000L * 60000L;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // init handler and looper
        HandlerThread thread = new HandlerThread(StepDetectionService.class.getSimpleName(),
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The looper and handler are ready here, before any onStartCommand posts to handler.
        thread.start();
        looper = thread.getLooper();
        handler = new StepHandler(looper);

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "onCreate()", null);

        // init counter
        lastMinute = roundToMinute(LorvivelTimeStampUtil.getInstance().getTime(getApplicationContext()));
        stepCount = 0;
        // Cleared so each new service instance calibrates again from the first hardware event.
        timeOffset = Long.MIN_VALUE;

        // use the hardware step detector if present, else the custom detector
        boolean hasStepDetectorSensor = DeviceUtils.hasStepDetectorSensor(this);
        // logging device step feature
        DeviceStateCollector.storeState(this, DeviceStateTableHandler.buildContentValues(getApplicationContext(),
                "hasStepDetectorSensorFeature", String.valueOf(hasStepDetectorSensor), Consts.Source.continuous.name()));

        // Without a hardware detector the custom mode is tried; if the preference disallows it,
        // startCustomDetection returns and no detection runs.
        if (hasStepDetectorSensor) {
            startDefaultDetection();
        } else {
            startCustomDetection();
        }
    }

    @Override
    public void onDestroy() {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "onDestroy()", null);
        // Both modes are stopped whichever one ran; each stop tolerates the other mode never
        // having started.
        stopDefaultDetection();
        resetStepDetector();
        // Quitting ends the HandlerThread; messages still queued are dropped.
        looper.quit();
        super.onDestroy();
    }

    public SensorManager sensorManager;
    public SensorEventListener2 customListener;
    public SensorEventListener2 defaultListener;
    public Sensor stepSensor;

    /**
     * defaultListener is reused if present; customListener is rebuilt after stopDefaultDetection
     * clears it, which resets its streak fields.
     */
    public final void startDefaultDetection() {
        if(defaultListener == null) {
            defaultListener = new SensorEventListener2() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                        // event.timestamp is in nanoseconds, so dividing by 1,000,000 gives ms.
                        // Example: app time 5,000,000 ms and event 2,000,000,000,000 ns (2,000,000
                        // ms) give an offset of 3,000,000.
                        timeOffset = LorvivelTimeStampUtil.getInstance().getTime(getApplicationContext()) - (event.timestamp / 1000L / 1000L);
                        if(sensorManager != null) {
                            // One event is enough to calibrate, so the listener removes itself.
                            sensorManager.unregisterListener(defaultListener);
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }

                @Override
                public void onFlushCompleted(Sensor sensor) {

                }
            };
        }

        if(customListener == null) {
            customListener = new SensorEventListener2() {
                public long lastEventTime = Long.MIN_VALUE;
                public int lastStreakSequence = 0;
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {

                        // Steps arriving before calibration are dropped.
                        if(timeOffset == Long.MIN_VALUE) {
                            return;
                        }

                        long valueTimeStamp = timeOffset + (sensorEvent.timestamp / 1000L / 1000L);
                        // lastEventTime holds the first event of the current streak, not the
                        // previous event, so a streak lasts 10,000 ms from its start; a later
                        // event starts a new streak at itself. The > 0 test skips the initial
                        // Long.MIN_VALUE.
                        if(lastEventTime > 0 && (valueTimeStamp - lastEventTime) <= 10000L) {
                            lastStreakSequence++;
                            // More than 30 steps within those 10 s switch to custom mode when the
                            // preference allows; the triggering step isn't counted, and
                            // stopDefaultDetection zeroes the current minute's count. With the
                            // preference off, the streak keeps growing and steps are still
                            // counted.
                            if(lastStreakSequence > 30L && SecurePreferences.getInstance(getApplicationContext()).shouldUseCustomPedometer()) {
                                stopDefaultDetection();
                                reportToDeviceState("defaultToCustom");
                                startCustomDetection();
                                return;
                            }
                        } else {
                            lastEventTime = valueTimeStamp;
                            lastStreakSequence = 1;
                        }

                        // Source 0 marks hardware steps.
                        countStep(StepDetectionService.this, valueTimeStamp, 0);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {

                }

                @Override
                public void onFlushCompleted(Sensor sensor) {

                }
            };
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

        if (stepSensor != null) {
            // Zero latency means events are delivered unbatched; that holds for the manufacturer
            // matched below and for FIFOs under three events.
            int maxBatch = 0;
            if("samsung".equalsIgnoreCase(Build.MANUFACTURER) == false) {
                int fifoSize = stepSensor.getFifoReservedEventCount();
                if(fifoSize > 1) {
                    // Batch latency in microseconds is a third of the FIFO size in seconds, capped
                    // at 10 s. Example: FIFO 12 gives 4,000,000 µs; FIFO 90 gives 30, capped to
                    // 10,000,000 µs.
                    maxBatch = (int)Math.min(fifoSize / 3, 10L) * 1000 * 1000;
                }
            }
            sensorManager.registerListener(customListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, maxBatch);
            // Calibration uses zero latency so the first event arrives promptly and timeOffset is
            // set early.
            sensorManager.registerListener(defaultListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, 0);

            reportToDeviceState("startDefault");

            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR,
                    getClass().getSimpleName(), "startAndroidStepDetectorSensor()", null);
        }
    }

    /**
     * Each broadcast counts one step at the current app time with source 3; ignored while not
     * logged in.
     */
    public BroadcastReceiver stepsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(SecurePreferences.getInstance(context.getApplicationContext()).isLoggedIn() == false) {
                return;
            }

            if("com.steps.STEPS_CHANGED".equals(intent.getAction())) {
                countStep(StepDetectionService.this, LorvivelTimeStampUtil.getInstance().getTime(context), 3);
            }
        }
    };

    /**
     * Sent by StopCustomStepDetectorServiceWithWakeLock; tears down custom mode, including this
     * receiver's registration, and restarts hardware detection.
     */
    public BroadcastReceiver stopStepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID".equals(intent.getAction())) {
                resetStepDetector();
                reportToDeviceState("customToDefault");
                startDefaultDetection();
            }
        }
    };

    public final void startCustomDetection() {

        // With the preference off nothing is registered or started and no state is reported.
        if(SecurePreferences.getInstance(this).shouldUseCustomPedometer() == false) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.steps.STEPS_CHANGED");
        registerLocalReceiver(stepsChangedReceiver, filter);

        IntentFilter stopStepFilter = new IntentFilter();
        stopStepFilter.addAction("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID");
        registerLocalReceiver(stopStepReceiver, stopStepFilter);

        // The custom detector is expected to send the STEPS_CHANGED broadcasts counted by
        // stepsChangedReceiver.
        startService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));

        reportToDeviceState("startCustom");

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "startCustomStepsDetection()", null);
    }

    private Intent registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return registerReceiver(receiver, filter);
    }

    /**
     * Zeroes stepCount without logging it. Clearing sensorManager and customListener makes
     * StepHandler fall through to the minute check; defaultListener is kept for reuse.
     */
    public final void stopDefaultDetection() {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "stopAndroidStepDetectorSensor()", null);

        stepCount = 0;
        if(sensorManager != null && customListener != null) {
            sensorManager.unregisterListener(customListener);
        }
        if(sensorManager != null && defaultListener != null) {
            sensorManager.unregisterListener(defaultListener);
        }
        sensorManager = null;
        customListener = null;

        reportToDeviceState("endDefault");
    }

    /**
     * unregisterReceiver throws when a receiver isn't registered, as when custom mode never
     * started; those errors are ignored.
     */
    public final void resetStepDetector() {

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "resetStepDetector()", null);

        stepCount = 0;
        try {
            unregisterReceiver(stepsChangedReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(stopStepReceiver);
        } catch (Exception e) {
        }
        stopService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));

        reportToDeviceState("endCustom");
    }

    /**
     * Records a mode change as a device-state row keyed stepsService with source onChange.
     */
    public final void reportToDeviceState(String deviceState) {
        final ContentValues values = DeviceStateTableHandler.buildContentValues(getApplicationContext(),
                "stepsService", deviceState,
                Consts.Source.onChange.name());
        DeviceStateCollector.storeState(getApplicationContext(), values);

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR,
                getClass().getSimpleName(), "reportToDeviceState()" , null);
    }

}
