/*
 * Registers for the default step-counter sensor at normal delay. Each event writes the cumulative
 * count as KEY_STEPS_SINCE_BOOT in a private preferences file, then calls
 * BaseStepsCollector.storeSteps. stop only unregisters when start has stored a sensor, so it needs
 * a prior start.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Foreground step collection from the step-counter sensor. Each reading is stored and then handed
 * to BaseStepsCollector.
 */
public class StepsCollector extends BaseStepsCollector implements SensorEventListener {

    public SharedPreferences prefs;
    public Sensor stepSensor;

    public StepsCollector(Context context)
    {
        super(context);
        this.prefs = this.context.getSharedPreferences("com.lorvivel.steps_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public boolean start() {
        // getStepSensor returns the SensorManager; a null manager is reported through onError as
        // unsupported.
        final SensorManager manager = BaseStepsCollector.getStepSensor(context);
        if (manager != null)
        {
            this.stepSensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            final boolean isRegistered = manager.registerListener(this,
                    stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // A device without a step counter gives a null sensor, which registerListener rejects
            // with false, so that case lands here rather than in the null-manager branch.
            if (!isRegistered)
            {
                onError(2097153,
                        "Steps Sensor is not enabled.");
            }
            return isRegistered;
        }
        else
        {
            onError(2097153,
                    "This device is not supporting Steps Sensor");
            return false;
        }
    }

    @Override
    public void stop()
    {
        final SensorManager manager = BaseStepsCollector.getStepSensor(context);
        if (manager != null && stepSensor != null)
        {
            manager.unregisterListener(this, stepSensor);
            // Stopping is reported through the same onError channel, with its own code.
            onError(2097154,
                    "Foreground Steps collection stopped/canceled");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // The first value is the step total since boot, truncated to int. commit writes
        // synchronously, before storeSteps runs.
        this.prefs.edit().putInt("KEY_STEPS_SINCE_BOOT", (int) event.values[0]).commit();

        BaseStepsCollector.storeSteps(context, label);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

}
