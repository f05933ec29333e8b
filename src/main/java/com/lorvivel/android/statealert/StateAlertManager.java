/*
 * Lazily created singleton for runtime permission prompts and permission or location state alerts.
 * displayPermissionOnFirstStart collects the location and phone-state permissions, adding call and
 * audio permissions when ServerUrlProvider is initialized, and passes them to
 * openPermissionDialog, which requests only those not yet granted. handleLocationRequest reports
 * whether fine location is usable and broadcasts alerts when the permission is missing or location
 * is off. removeNotification schedules a removal alert through StateAlertHelper instead of
 * broadcasting it.
 */
package com.lorvivel.android.statealert;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.ServerUrlProvider;
import com.lorvivel.internal.StateAlertHelper;

import java.util.ArrayList;
import java.util.List;

public class StateAlertManager
{
  private static StateAlertManager sInstance;

  public static StateAlertManager getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new StateAlertManager();
    }
    return sInstance;
  }

  private boolean isPermissionAvailable(Context context)
  {
    // The stored "location_permission_defined" flag decides whether handleLocationRequest sends
    // any alert; it defaults to false.
    return SecurePreferences.getInstance(context).prefs.getBoolean("location_permission_defined", false);
  }

  public void displayPermissionOnFirstStart(Activity activity)
  {
    SecurePreferences preferences = SecurePreferences.getInstance(activity);
    // Logged-out users are not prompted for anything.
    if(!preferences.isLoggedIn())
    {
      return;
    }
    List<String> perms = new ArrayList<>();
    perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
    perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    perms.add(Manifest.permission.READ_PHONE_STATE);

    if (ServerUrlProvider.initialized)
    {
      perms.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
      perms.add(Manifest.permission.RECORD_AUDIO);
    }
    StateAlertManager.getInstance().openPermissionDialog(activity, perms.toArray((String[])perms.toArray(new String[0])));
  }

  public boolean handleLocationRequest(Context context)
  {
    // A null context yields false with nothing logged or sent.
    if (context == null)
      return false;

    context = context.getApplicationContext();
    SecurePreferences preferences = SecurePreferences.getInstance(context);
    if (!preferences.isLoggedIn())
    {
      Logger.getInstance(context).log(Logger.Level.WARNING, Logger.Category.UTILS, Logger.Type.LOCATION, "StateAlertManager", "handleLocationRequest", "User isn't logged in");
      return false;
    }

    boolean isPermissionGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean isRequestForPermission = isPermissionAvailable(context);
    // When the flag is false, no alert is sent and the plain permission check is returned.
    // Example: flag true, permission granted, location mode off gives a location alert and a
    // result of false.
    if (isRequestForPermission)
    {
      if (!isPermissionGranted)
      {
        Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Permission.ordinal());
        // Here the info extra carries the permission string, while sensor alerts put a SensorType
        // ordinal there.
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", Manifest.permission.ACCESS_FINE_LOCATION);
        ComponentName cn = DeviceUtils.getHostLorvivelStateReceiver(context);
        if (cn != null)
        {
          intent.setComponent(cn);
        }
        context.sendBroadcast(intent);
      }

      boolean isGpsDisconnected = SensorsManager.getInstance().isLocationDisconnected(context);
      if (isGpsDisconnected)
      {
        SensorsManager.getInstance().broadcastSensorState(context, SensorType.location, false);
        isPermissionGranted = false;
      }
    }

    return isPermissionGranted;
  }

  public boolean openPermissionDialog(Activity activity, String[] permissions)
  {
    // Below Android M permissions are granted at install time, so nothing is requested and false
    // is returned.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null || permissions.length == 0)
    {
      return false;
    }
    List<String> deniedPermissions = new ArrayList<>();
    for(String permission : permissions)
    {
      if(ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
      {
        deniedPermissions.add(permission);
      }
    }

    if(!deniedPermissions.isEmpty())
    {
      final int REQUEST_CODE_ASK_PERMISSIONS = 1789;
      // The activity's onRequestPermissionsResult receives request code 1789. Returning true means
      // a request was started for at least one denied permission.
      ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]), REQUEST_CODE_ASK_PERMISSIONS);
      return true;
    }
    return false;
  }

  public void removeNotification(Context context, String permission)
  {
    // The bundle mirrors the permission alert extras, with the remove-notification flag set to
    // true.
    final Bundle options = new Bundle();
    options.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Permission.ordinal());
    options.putString("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", permission);
    options.putBoolean("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", true);
    StateAlertHelper.scheduleStateAlert(context, options);
  }
}
