/*
 * Base for the step detection services. handleIntent asks the subclass whether its sensor exists.
 * If it does, detection starts unless the "sensor<type>" flag in the "sensors" preferences is
 * false. If it does not, a SENSOR_NOT_AVAILABLE broadcast carrying the detector type goes to this
 * package.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.lorvivel.android.service.BaseService;

abstract public class StepDetectorService extends BaseService
{
  public int stepCount = 0;

  @Override
  public void handleIntent(Intent intent)
  {
    if (isSensorAvailable())
    {
      int detectorType = getDetectorType();
      final SharedPreferences prefs = getSharedPreferences("sensors", MODE_PRIVATE);
      // The key is built from the type number: type 1 reads "sensor1", and a missing key counts as
      // enabled.
      boolean enabled = prefs.getBoolean("sensor" + detectorType, true);
      if (enabled)
        startStepDetection();
    }
    else
    {
      Intent intentAcc = new Intent("com.steps.SENSOR_NOT_AVAILABLE");
      intentAcc.putExtra("step_detector_type", getDetectorType());
      intentAcc.setPackage(getPackageName());
      sendBroadcast(intentAcc);
    }
  }

  abstract public boolean isSensorAvailable();

  abstract public void startStepDetection();

  @Override
  public IBinder onBind(Intent intent)
  {
    return new StepDetectorBinder();
  }

  public abstract int getDetectorType();

  @Override
  public final void onCreate()
  {
    super.onCreate();
    stepCount = 0;
  }

  public class StepDetectorBinder extends Binder
  {

  }
}
