package com.lorvivel.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Step collection through one process-wide listener on the step-counter sensor, which keeps
 * counting after the collector that registered it is gone. unregisterStepListener removes it, for
 * example before StepsCollector takes over. Each reading is stored and then handed to
 * BaseStepsCollector.storeSteps.
 */
public class StepCounter extends BaseStepsCollector {
    public static final Object listenerLock = new Object();
    public static SensorEventListener stepListener;

    public StepCounter(Context context) {
        super(context);
    }

    /**
     * A listener that is already registered is kept, so this returns true for it as well.
     */
    @Override
    public boolean start() {
        final SensorManager manager = BaseStepsCollector.getStepSensor(context);
        if (manager == null) {
            onError(2097153, "This device is not supporting Steps Sensor");
            return false;
        }
        synchronized (listenerLock) {
            if (stepListener != null) {
                return true;
            }
            final Context appContext = context;
            final String source = label;
            SensorEventListener listener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // steps since the last reboot, truncated to int
                    appContext.getSharedPreferences("com.lorvivel.steps_prefs", Context.MODE_PRIVATE).edit()
                            .putInt("KEY_STEPS_SINCE_BOOT", (int) event.values[0]).commit();
                    BaseStepsCollector.storeSteps(appContext, source);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            Sensor stepSensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            boolean isRegistered = stepSensor != null
                    && manager.registerListener(listener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
            if (!isRegistered) {
                onError(2097153, "Steps Sensor is not enabled.");
                return false;
            }
            stepListener = listener;
            return true;
        }
    }

    @Override
    public void stop() {
        unregisterStepListener(context);
    }

    public static void unregisterStepListener(Context context) {
        synchronized (listenerLock) {
            if (stepListener == null) {
                return;
            }
            SensorManager manager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            if (manager != null) {
                manager.unregisterListener(stepListener);
            }
            stepListener = null;
        }
    }
}
