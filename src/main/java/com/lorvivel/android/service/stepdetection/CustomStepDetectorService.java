/*
 * Counts steps from the accelerometer. The base class's handleIntent calls startStepDetection,
 * which builds a MotionDetector once, attaches stepListener, applies the stored sensitivity and
 * registers the detector with the accelerometer. Each motion the detector reports increments the
 * shared stepCount and broadcasts the running total, with detector type 1, to this app's package
 * only.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.MotionCallback;
import com.lorvivel.internal.MotionDetector;

public class CustomStepDetectorService extends StepDetectorService
{
  public MotionDetector stepCounter;
  public MotionCallback stepListener = new MotionCallback()
  {
    @Override
    public void onMotionDetected()
    {
      // stepCount is the base-class field that is reset in onCreate, so the broadcast value is the
      // total since the service was created.
      stepCount++;

      Intent intent = new Intent("com.steps.STEPS_CHANGED");
      intent.putExtra("step_detector_type", getDetectorType());
      intent.putExtra("num_of_steps", stepCount);
      intent.setPackage(getPackageName());

      sendBroadcast(intent);
    }
  };

  @Override
  public boolean isSensorAvailable()
  {
    SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (sensor == null)
    {
      return false;
    }
    return true;
  }

  @Override
  public void startStepDetection()
  {
    // The detector is built once per service instance; later starts only re-register the same
    // object with the sensor manager.
    if (stepCounter == null)
    {
      stepCounter = new MotionDetector();
      stepCounter.listeners.add(stepListener);
      SharedPreferences preferences = getSharedPreferences("sensors", MODE_PRIVATE);
      // Used when the "sensors" preferences hold no "sensitivity" value.
      float sensorSensitivity = 10f;
      stepCounter.filterMotionValue = preferences.getFloat("sensitivity", sensorSensitivity);
    }
    // register listener
    SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // The last argument is the maximum report latency in microseconds: 10,000,000 µs lets the
    // sensor batch events for up to 10 s.
    sensorManager.registerListener(stepCounter, sensor, SensorManager.SENSOR_DELAY_NORMAL, 10000000);

    Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass()
            .getSimpleName(), "startStepsDetection()", null);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new CustomStepDetectorBinder();
  }

  @Override
  public int getDetectorType()
  {
    return 1;
  }

  public class CustomStepDetectorBinder extends StepDetectorService.StepDetectorBinder
  {

  }
}
