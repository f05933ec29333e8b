/*
 * Logs device state as key/value pairs through logDeviceState, both when a change is reported and
 * as a full snapshot on a repeating alarm. A LOG_DEVICE_STATE intent carries the name of a system
 * broadcast in an extra. onStartCommand maps that one broadcast to a key and value tagged
 * onChange, and also pushes location, Wi-Fi and Bluetooth changes to SensorsManager. onCreate
 * registers a content observer on the mobile_data setting and a 12-hour RTC_WAKEUP alarm that
 * sends LOG_ALL_DEVICE_STATES, which logs every state tagged continuous; onDestroy undoes both.
 */
package com.lorvivel.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.wtf.DeviceStateLogger;
import com.lorvivel.wtf.ImageLoader;
import com.lorvivel.wtf.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateMonitorService extends Service {
    /**
     * Built in the constructor with a main-looper Handler, so its callbacks arrive on the main
     * thread; registered in onCreate and unregistered in onDestroy.
     */
    private ContentObserver settingsObserver;

    /**
     * The constant's name is logged through toString(), so renaming a constant changes the stored
     * source value.
     */
    public enum Source {
        continuous,
        onChange,
    }

    public DeviceStateMonitorService() {
        settingsObserver = new SettingsContentObserver(this, new Handler(Looper.getMainLooper()));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 17 on, mobile_data is looked up in Settings.Global, before that in
        // Settings.Secure, since Settings.Global only exists from API 17.
        Uri uri = (Build.VERSION.SDK_INT < 17) ? Settings.Secure.getUriFor("mobile_data")
                : Settings.Global.getUriFor("mobile_data");
        getContentResolver().registerContentObserver(uri, false, settingsObserver);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = createLogAllStatesIntent();
        // A trigger time of 0 is already past, so the first snapshot fires right away and then
        // every 12 hours; each creation of the service registers the alarm again.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, TimeUnit.HOURS.toMillis(12), pendingIntent);
    }

    private PendingIntent createLogAllStatesIntent() {
        Intent intent = new Intent(this, DeviceStateMonitorService.class);
        intent.setAction("com.lorvivel.LOG_ALL_DEVICE_STATES");
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this intent. onDestroy can
        // still cancel the alarm with a fresh one because AlarmManager matches alarms by intent
        // equality, not by PendingIntent identity.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(settingsObserver);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = createLogAllStatesIntent();
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, possible after a START_STICKY restart, is ignored.
        if (intent != null) {
            // key and value stay null for actions or states not handled below, and logDeviceState
            // then drops the entry. For example, WIFI_STATE_ENABLING yields key wifi with a null
            // value, so nothing is logged.
            String key = null;
            String value = null;
            if("com.lorvivel.LOG_DEVICE_STATE".equals(intent.getAction())){
                String action = intent.getStringExtra("com.lorvivel.EXTRA_ACTION_NAME");

                if (action != null) {
                    // Location changes
                    if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                        key = "enabledLocationProviders";
                        LocationManager locMan = (LocationManager) getSystemService(LOCATION_SERVICE);
                        if (locMan != null) {
                            JSONArray locProviders = new JSONArray();
                            // Only enabled providers are listed; a null or empty list is logged as
                            // [].
                            List<String> enabledProviders = locMan.getProviders(true);
                            if (enabledProviders != null && enabledProviders.size() > 0) {
                                for (String provider : enabledProviders) {
                                    locProviders.put(provider);
                                }
                            }
                            value = locProviders.toString();
                            // The location sensor state is pushed as the inverse of
                            // isLocationDisconnected.
                            SensorsManager.getInstance().broadcastSensorState(this, SensorsManager.Type.location, !SensorsManager.getInstance().isLocationDisconnected(this));
                        }

                        //Device is getting shut down
                    } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                        key = "device";
                        value = "off";

                        //Device just started
                    } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                        key = "device";
                        value = "on";

                        // Wifi state changes
                    } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                        key = "wifi";
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                            value = "off";
                            SensorsManager.getInstance().broadcastSensorState(this, SensorsManager.Type.wifi, false);
                        } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            value = "on";
                            SensorsManager.getInstance().broadcastSensorState(this, SensorsManager.Type.wifi, true);
                        }

                        // Bluetooth state changes
                    } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        key = "bluetooth";
                        int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                            value = "off";
                            SensorsManager.getInstance().broadcastSensorState(this, SensorsManager.Type.bluetooth, false);
                        } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                            value = "on";
                            SensorsManager.getInstance().broadcastSensorState(this, SensorsManager.Type.bluetooth, true);
                        }

                        // Airplane mode state changes
                    } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                        key = "airplaneMode";
                        // Without a state extra, the value stays null and nothing is logged.
                        if (intent.hasExtra("state")) {
                            boolean state = intent.getBooleanExtra("state", false);
                            value = state ? "on" : "off";
                        }

                        // Battery low state changes
                    } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                        key = "battery";
                        value = "low";

                        // Battery okay state changes
                    } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
                        key = "battery";
                        value = "ok";

                    }
                }
                // Runs even when the action extra is null; the null checks in logDeviceState
                // decide whether anything is written.
                logDeviceState(this, key, value, Source.onChange);
            }
            else if("com.lorvivel.LOG_ALL_DEVICE_STATES".equals(intent.getAction())) {
                Logger.getInstance(this).log("Info", "Logging all device states");
                logLocationProviders();
                logWifiState();
                logBluetoothState();
                logAirplaneModeState();
                logBatteryState();
                logMobileDataState();
                logDataConnectivityState(this, Source.continuous);
                // device:on is written with every snapshot, so each alarm also records the device
                // as running.
                logDeviceState(this, "device", "on", Source.continuous);
            }
        }
        return START_STICKY;
    }

    private void logMobileDataState() {
        String value;
        // -1 is the default when the setting is absent; any value other than 0 or 1 returns
        // without logging.
        int state = (Build.VERSION.SDK_INT < 17) ? Settings.Secure.getInt(getContentResolver(), "mobile_data", -1)
                : Settings.Global.getInt(getContentResolver(), "mobile_data", -1);

        if (state == 1) {
            value = "on";
        } else if (state == 0) {
            value = "off";
        } else {
            return;
        }

        logDeviceState(this, "mobileData", value, Source.continuous);
    }

    private void logBatteryState() {
        String value = "ok";
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything.
        Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level 12 of scale 100 gives 0.12, below 0.15, so low; level 15 gives exactly 0.15
            // and stays ok. If both extras are missing, -1/-1 gives 1.0 and reports ok.
            float batteryPct = level / (float) scale;
            if (batteryPct < .15) {
                value = "low";
            }

            logDeviceState(this, "battery", value, Source.continuous);
        }
    }

    private void logAirplaneModeState() {
        boolean airplaneModeOn= (Build.VERSION.SDK_INT < 17) ? Settings.System.getInt(getContentResolver(),
                                                                                        Settings.System.AIRPLANE_MODE_ON, 0) == 1
                                : Settings.Global.getInt(getContentResolver(),
                                                        Settings.Global.AIRPLANE_MODE_ON, 0) == 1;

        logDeviceState(this, "airplaneMode", airplaneModeOn ? "on" : "off", Source.continuous);
    }

    private void logBluetoothState() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            String value = "unknown";
            int state = bluetoothAdapter.getState();
            // Transitional states count as the state they move toward; any other state is reported
            // as unknown.
            if(state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF){
                value = "off";
            } else if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON){
                value = "on";
            }
            logDeviceState(this, "bluetooth", value, Source.continuous);
        }
    }

    private void logWifiState() {
        WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
        int state = wifiManager.getWifiState();
        String value = "unknown";
        // Same grouping as Bluetooth: disabling counts as off, enabling as on, and any other state
        // such as WIFI_STATE_UNKNOWN as unknown.
        if (state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED) {
            value = "off";
        }
        else if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED) {
            value = "on";
        }
        logDeviceState(this, "wifi", value, Source.continuous);
    }

    private void logLocationProviders() {
        LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locMan != null) {
            JSONArray locProviders = new JSONArray();
            List<String> enabledProviders = locMan.getProviders(true);
            if (enabledProviders != null && enabledProviders.size() > 0) {
                for (String provider : enabledProviders) {
                    locProviders.put(provider);
                }
            }
            logDeviceState(this, "enabledLocationProviders", locProviders.toString(), Source.continuous);
        }
    }

    /**
     * Public and static, so any caller with a Context can record connectivity under
     * telephonyServiceState with its own source tag.
     */
    public static void logDataConnectivityState(Context context, Source source){
        Logger.getInstance(context).log("Info", "logCurrentDataConnectivityState");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        JSONObject output = new JSONObject();
        try {
            // In service needs an active network and at least one of the two connectivity checks
            // passing; otherwise only serviceState and roaming false are written.
            if(activeNetwork != null && (ImageLoader.isConnected(context) || ImageLoader.isConnectedOrConnecting(context))) {
                output.put("serviceState", "inService");
                output.put("type", activeNetwork.getTypeName());
                String operatorName = activeNetwork.getExtraInfo();
                // Quotes are stripped, so "abc" with surrounding quotes becomes abc. A null name
                // is passed to put, which for JSONObject removes the key, so no operatorName field
                // appears.
                if(!TextUtils.isEmpty(operatorName) && operatorName.contains("\"")) {
                    operatorName = operatorName.replace("\"","");
                }
                output.put("operatorName", operatorName);
                output.put("roaming", activeNetwork.isRoaming());
                Logger.getInstance(context).log("Info", "logCurrentDataConnectivityState " + output.toString());
            } else {
                output.put("serviceState", "outOfService");
                output.put("roaming", false);
            }
            logDeviceState(context, "telephonyServiceState", output.toString(), source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries with a null key or value are dropped; otherwise DeviceStateLogger and the debug log
     * both receive the source's constant name.
     */
    public static void logDeviceState(Context context, String key, String value, Source source) {
        if (key != null && value != null) {
            DeviceStateLogger.getInstance().log(context, key, value, source.toString());
            Logger.getInstance(context).log("Info", "DeviceState " + key + ":" + value + ":" + source.toString());
        }
    }
}
