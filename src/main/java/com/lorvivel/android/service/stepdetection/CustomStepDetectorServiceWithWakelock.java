/*
 * Adds a partial wake lock to the accelerometer step detector so counting continues while the
 * screen is off. After the base start, the lock is acquired, and a
 * StopCustomStepDetectorServiceWithWakeLock job is scheduled 900000 ms (15 minutes) later when the
 * device has a step detector sensor. onDestroy unregisters the listener and releases the lock.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.lorvivel.android.service.StopCustomStepDetectorServiceWithWakeLock;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.AppContextHolder;

public class CustomStepDetectorServiceWithWakelock extends CustomStepDetectorService
{
  public PowerManager.WakeLock wakeLock = null;

  @Override
  public void startStepDetection()
  {
    super.startStepDetection();
    if (wakeLock == null)
    {
      PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
      // Without reference counting, repeated starts that acquire the lock several times are all
      // undone by the single release in onDestroy.
      wakeLock.setReferenceCounted(false);
    }
    // No timeout is given, so the lock is held until onDestroy releases it.
    wakeLock.acquire();

    if (DeviceUtils.hasStepDetectorSensor(this))
    {
      AppContextHolder taskScheduler = AppContextHolder.getInstance();
      taskScheduler.scheduleJob(this, 802160640, 900000L, StopCustomStepDetectorServiceWithWakeLock.class, 0, null);
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    sensorManager.unregisterListener(stepCounter);
    Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SENSOR, getClass()
            .getSimpleName(), "stopStepsDetection()", null);
    // Failures from release are ignored so that destruction always completes.
    try
    {
      if (wakeLock != null)
        wakeLock.release();
    }
    catch (Exception e)
    {
      // ignore
    }
  }

  @Override
  public int getDetectorType()
  {
    // Type 2 sets the detector type in this service's broadcasts and selects the "sensor2" enable
    // preference, separate from the plain detector's type 1.
    return 2;
  }
}
