/*
 * Records location updates delivered as intents, on the IntentService worker thread. Each intent's
 * Location extra becomes a LocationSnapshot, has its timestamp adjusted by the LocationLogger, and
 * is logged with the update source, sync source and force-sync flag. The battery level is
 * refreshed for every intent before the extras are checked, even when no location is present.
 */
package com.lorvivel.android.service.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.LocationLogger;
import com.lorvivel.internal.LocationSnapshot;

public class LocationHandlerService extends IntentService
{
  public LocationHandlerService()
  {
    super("LocationHandlerService");
  }

  @Override
  public void onHandleIntent(Intent intent)
  {
    Thread.currentThread().setName("LocationHandlerServiceThread");

    Logger.getInstance(this.getApplicationContext()).log(Logger.Level.INFO, Logger.Category.SERVICE, Logger.Type.LOCATION, "LocationHandlerService", "onHandleIntent()", "handling received location");
    LocationLogger locationLogger = new LocationLogger(getApplicationContext());
    DeviceUtils.updateBatteryLevel(getApplicationContext());

    // Null intents, and intents without the location extra, stop here after the battery update.
    if (intent != null && intent.getExtras() != null &&
            intent.hasExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE"))
    {
      Location location = (Location) intent.getExtras().get("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");
      LocationSnapshot locationSnapshot = LocationSnapshot.fromLocation(location);
      locationLogger.adjustTimestamp(locationSnapshot);
      // Missing source extras default to -1 and a missing force-sync flag to false, so the logger
      // receives those values when a sender omits them.
      int updateSource = intent.getIntExtra("LOCATION_UPDATE_SOURCE", -1);
      boolean isForSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
      int syncSourceInt = intent.getIntExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", -1);
      locationLogger.logLocation(locationSnapshot, updateSource, syncSourceInt, isForSync);
    }
  }
}
