/*
 * Eagerly created singleton that maps four SensorType values to system settings actions and
 * broadcasts sensor-state alerts. notifyDisabledSensors checks Wi-Fi, mobile data, location mode
 * and Bluetooth, and calls broadcastSensorState for each one that is off. A broadcast is sent only
 * for a logged-in user. It goes to the host state receiver component when DeviceUtils finds one,
 * and is otherwise sent as an implicit broadcast. The int lookups treat an id as an enum ordinal.
 */
package com.lorvivel.android.statealert;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.internal.SecurePreferences;

import java.util.HashMap;

public class SensorsManager
{
  private static SensorsManager sInstance = new SensorsManager();
  /**
   * The key set is also the lookup table for ids; its size of four bounds the ids that the getters
   * accept.
   */
  private HashMap<SensorType, String> sensors = new HashMap<>();

  private SensorsManager()
  {
    sensors.put(SensorType.wifi, android.provider.Settings.ACTION_WIFI_SETTINGS);
    sensors.put(SensorType.network, android.provider.Settings.ACTION_SETTINGS);
    sensors.put(SensorType.location, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    sensors.put(SensorType.bluetooth, android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
  }

  public static SensorsManager getInstance()
  {
    return sInstance;
  }

  public void broadcastSensorState(Context context, SensorType sensorTypeCode, boolean removeNotification)
  {
    if (context == null)
      return;

    // Switching to the application context lets SecurePreferences and the broadcast use it rather
    // than a caller's short-lived context.
    context = context.getApplicationContext();
    SecurePreferences preferences = SecurePreferences.getInstance(context);
    if (!preferences.isLoggedIn())
      return;

    Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
    // Both extras are enum ordinals, so a receiver decodes them by position in
    // Consts.LorvivelStateAlert and SensorType.
    intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Sensor.ordinal());
    intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", sensorTypeCode.ordinal());
    intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", removeNotification);

    ComponentName lorvivelAppComponent = DeviceUtils.getHostLorvivelStateReceiver(context);
    if (lorvivelAppComponent != null)
    {
      intent.setComponent(lorvivelAppComponent);
    }
    context.sendBroadcast(intent);
  }

  public String getSensorAction(int id)
  {
    // The id indexes SensorType.values() directly and must be below the map size. For example, id
    // 2 selects values()[2] and returns its mapped action, or null if that type has no entry.
    return (id >= 0 && id < sensors.size()) ? sensors.get(SensorType.values()[id]) : null;
  }

  public String getSensorName(SensorType sensorType)
  {
    return sensorType.name();
  }

  public String getSensorName(int id)
  {
    String type = null;
    if (id >= 0 && id < sensors.size())
    {
      // Linear search for the mapped type whose ordinal equals the id; the result stays null when
      // none matches or the id is out of range.
      for (SensorType sensorType : sensors.keySet())
      {
        if (id == sensorType.ordinal())
        {
          type = sensorType.name();
          break;
        }

      }
    }

    return type;
  }

  public SensorType getSensorType(int id)
  {

    SensorType sensorType = null;
    if (id >= 0 && id < sensors.size())
    {
      // Same ordinal search as getSensorName(int), returning the enum instead of its name.
      for (SensorType type : sensors.keySet())
      {
        if (id == type.ordinal())
        {
          sensorType = type;
          break;
        }
      }
    }

    return sensorType;
  }

  /**
   * Broadcasts a state alert for each disabled sensor
   */
  public void notifyDisabledSensors(Context context)
  {
    if (!DeviceUtils.isWifiOn(context))
    {
      broadcastSensorState(context, SensorType.wifi, false);
    }

    if (!DeviceUtils.isMobileDataEnabled(context))
    {
      broadcastSensorState(context, SensorType.network, false);
    }

    if (isLocationDisconnected(context))
    {
      broadcastSensorState(context, SensorType.location, false);
    }
    // A device with no Bluetooth adapter counts as Bluetooth off, so it still gets the alert.
    boolean bluetoothOn = false;
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null && adapter.isEnabled())
    {
      bluetoothOn = true;
    }
    if (!bluetoothOn)
    {
      broadcastSensorState(context, SensorType.bluetooth, false);
    }
  }

  public boolean isLocationDisconnected(Context context)
  {
    // If the setting cannot be read, the mode stays OFF and location is reported as disconnected.
    int locationMode = Settings.Secure.LOCATION_MODE_OFF;
    try
    {
      locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure
              .LOCATION_MODE);
    }
    catch (Settings.SettingNotFoundException e)
    {
      e.printStackTrace();
    }

    return (locationMode == Settings.Secure.LOCATION_MODE_OFF);
  }
}
