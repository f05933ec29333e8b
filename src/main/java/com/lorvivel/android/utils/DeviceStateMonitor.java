package com.lorvivel.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.BaseChannelsDSContract;
import com.lorvivel.android.database.SourcedStateTableHandler;
import com.lorvivel.android.database.VisibleAccessPointsTableHandler;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.ChargingStateRecord;
import com.lorvivel.internal.AirplaneModeStateRecord;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.ScreenStateTable;
import com.lorvivel.internal.TriggerSnapshot;
import com.lorvivel.internal.DeviceStateTask;
import com.lorvivel.internal.WakeupDetector;

import java.lang.ref.SoftReference;
import java.util.concurrent.TimeUnit;

/**
 * Monitors global device states: airplane mode, charging, screen, connectivity, bluetooth, wifi and location providers.
 * <p/> The last known values are kept in the state monitor, so only state changes are reported.
 */
public class DeviceStateMonitor {
    /**
     * Shared instance, created on the first getInstance call; later calls reuse it and only
     * replace contextRef.
     */
    public static DeviceStateMonitor instance;
    public static final Object lock = new Object();
    public SoftReference<Context> contextRef;
    /**
     * Last reported value of each watched state. A reading is reported only when it differs from
     * this snapshot, and the snapshot is updated at that moment.
     */
    public TriggerSnapshot state;

    /**
     * Restores the snapshot saved by refreshStates under "state_monitor_string", so the first
     * check after a restart compares against the last saved values.
     */
    public DeviceStateMonitor(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        state = TriggerSnapshot.fromJson(sharedPreferences.getString("state_monitor_string", ""));
    }

    /**
     * Checks airplane mode, charging and screen, in that order. Each one is recorded only when it
     * differs from the snapshot. Returns true if at least one was recorded. A failure while
     * reading the charger is logged and does not stop the screen check.
     */
    public final boolean monitorChargingState(final Context context) {
        final Consts.Source source = Consts.Source.onChange;
        ContentValues airplaneState = null;
        ContentValues screenState = null;
        boolean isChargingType = false;
        boolean result = false;
        // airplane mode
        boolean isOnAirplaneMode = DeviceUtils.isAirplaneModeOn(context);

        if (isOnAirplaneMode != state.airPlaneWasOn) {
            airplaneState = SourcedStateTableHandler.buildValues(context, isOnAirplaneMode ? BaseChannelsDSContract.State.on : BaseChannelsDSContract.State.off, source);
            state.airPlaneWasOn = isOnAirplaneMode;
        }

        if (airplaneState != null) {
            // update the airplane mode with the database
            AirplaneModeStateRecord.getInstance().recordState(context, airplaneState);
            result = true;
        }

        try {
            // battery charger
            Intent mIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            boolean isCharging;

            if (mIntent != null) {
                // -1 is the default when the extra is missing. Any value other than AC, USB or
                // wireless, including 0 for unplugged, counts as not charging.
                int plugged = mIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            } else {
                isCharging = false;
            }

            if (isCharging != state.isCharging) {
                state.isCharging = isCharging;
                // A server sync is requested only when the charger is connected, not when it is
                // unplugged.
                if (state.isCharging) {
                    // charger connected - sync the data
                    DataCollectionUtils.syncWithServerIfNecessary(context.getApplicationContext(), false, SyncSource.PowerConnected, null);
                }

                // notify the wakeup detector of the charger state change
                WakeupDetector.getInstance().onChargerStateChanged(context.getApplicationContext());
                // This flag carries the change out of the try block, so the database row is
                // written after the exception handling.
                isChargingType = true;
            }
        } catch (Exception e) {
            Logger logger = Logger.getInstance(context);
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "monitorChargingState", e);
        }

        if (isChargingType) {
            // update the charging type with the database
            ChargingStateRecord.getInstance().recordState(context, SourcedStateTableHandler.buildValues(context, state.isCharging ? BaseChannelsDSContract.State.on : BaseChannelsDSContract.State.off, source));
            result = true;
        }

        // screen
        screenState = queryLocationState(context);

        if (screenState != null) {
            // update the screen state with the database
            ScreenStateTable.getInstance().recordState(context, screenState);
            result = true;
        }

        return result;
    }

    /**
     * Writes a disconnected entry for the remembered network when there is no active network, or
     * when mobile data is connected while an SSID is remembered. It then clears the remembered
     * values. Writes a connected entry when a Wi-Fi connection has an SSID different from the
     * remembered one. Returns true only when an entry was written.
     */
    public static boolean monitorConnectivityState(DeviceStateMonitor instance, final Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (((info == null) && !TextUtils.isEmpty(instance.state.lastKnownWifiSSID)) || (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                            && info.getState() == NetworkInfo.State.CONNECTED && !TextUtils.isEmpty(instance.state.lastKnownWifiSSID))) {
                        // we went off wifi
                        VisibleAccessPointsTableHandler.getInstance().insertWifiNetwork(context.getApplicationContext(),
                                instance.state.lastKnownWifiSSID.replaceAll("^\"|\"$", ""),
                                instance.state.lastKnownWifiBSSID,
                                instance.state.lastKnownWifiRssi,
                                LorvivelTimeStampUtil.getInstance().getTime(context),
                                false,
                                DeviceUtils.getGatewayIp(context.getApplicationContext()),
                                Consts.Source.onChange,
                                "monitorConnectivityState1",
                                false);
                        // Clearing the SSID to "" makes the next Wi-Fi connection count as new,
                        // and it stops the disconnected branch from firing again.
                        instance.state.lastKnownWifiBSSID = "";
                        instance.state.lastKnownWifiSSID = "";
                        instance.state.lastKnownWifiRssi = -1;
                        return true;
                    } else if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
                            && info.getState() == NetworkInfo.State.CONNECTED
                            && !instance.state.lastKnownWifiSSID.equals(wifiInfo.getSSID())) {
                        // we got a new wifi
                        instance.state.lastKnownWifiBSSID = wifiInfo.getBSSID();
                        // The stored SSID keeps the quotes that getSSID may return, so the
                        // comparison above matches on the next call. Only the inserted value has
                        // one leading and one trailing quote removed; for example "\"Home\""
                        // becomes "Home".
                        instance.state.lastKnownWifiSSID = wifiInfo.getSSID();
                        instance.state.lastKnownWifiRssi = wifiInfo.getRssi();
                        VisibleAccessPointsTableHandler.getInstance().insertWifiNetwork(
                                context.getApplicationContext(),
                                instance.state.lastKnownWifiSSID.replaceAll("^\"|\"$", ""),
                                wifiInfo.getBSSID(),
                                wifiInfo.getRssi(),
                                LorvivelTimeStampUtil.getInstance().getTime(context),
                                true, DeviceUtils.getGatewayIp(context.getApplicationContext()),
                                Consts.Source.onChange,
                                "monitorConnectivityState2",
                                false);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger logger = Logger.getInstance(context);
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "monitorConnectivityState", e);
        }
        return false;
    }

    /**
     * Returns the collected values only when on/off differs from the snapshot. Any state_value
     * other than "on" counts as off. Returns null when nothing changed, the key is missing, or
     * collection throws.
     */
    public static ContentValues queryBluetoothState(DeviceStateMonitor instance, Context context) {
        try {
            ContentValues bluetoothCV = DeviceStateCollector.collectBluetoothState(context, false);
            if (bluetoothCV != null && bluetoothCV.containsKey("state_value")) {
                boolean isBluetoothOn = bluetoothCV.getAsString("state_value").equals("on");
                if (isBluetoothOn != instance.state.bluetoothWasOn) {
                    instance.state.bluetoothWasOn = isBluetoothOn;
                    return bluetoothCV;
                }
            }
        } catch (Exception e) {
            Logger logger = Logger.getInstance(context);
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryBlueToothState", e);
        }
        return null;
    }

    /**
     * Same rule as queryBluetoothState, applied to the Wi-Fi enabled flag.
     */
    public static ContentValues queryWifiState(DeviceStateMonitor instance, Context context) {
        try {
            ContentValues wifiCV = DeviceStateCollector.collectWifiState(context, false);
            if (wifiCV != null && wifiCV.containsKey("state_value")) {
                boolean isWifiOn = wifiCV.getAsString("state_value").equals("on");
                if (isWifiOn != instance.state.wifiEnabled) {
                    instance.state.wifiEnabled = isWifiOn;
                    return wifiCV;
                }
            }
        } catch (Exception e) {
            Logger logger = Logger.getInstance(context);
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryWifiState", e);
        }
        return null;
    }

    public static ContentValues queryProviderState(DeviceStateMonitor instance, Context context) {
        try {
            ContentValues cv = DeviceStateCollector.collectLocationProviders(context, false);
            if (cv != null && cv.containsKey("state_value")) {
                String providerState = cv.getAsString("state_value");
                // An empty provider string is never stored or reported, so the last non-empty
                // value stays the comparison base.
                if (!TextUtils.isEmpty(providerState) && !providerState.equals(instance.state.providersString)) {
                    instance.state.providersString = providerState;
                    return cv;
                }
            }
        } catch (Exception e) {
            Logger logger = Logger.getInstance(context);
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryProviders", e);
        }
        return null;
    }

    /**
     * Despite the name, this compares screen interactivity with the snapshot and builds an on/off
     * row with the onChange source.
     */
    public final ContentValues queryLocationState(Context context) {
        boolean isScreenOn = DeviceUtils.isScreenInteractive(context);
        if (isScreenOn != state.screenWasOn) {
            state.screenWasOn = isScreenOn;
            return SourcedStateTableHandler.buildValues(context, isScreenOn ? BaseChannelsDSContract.State.on : BaseChannelsDSContract.State.off, Consts.Source.onChange);
        }
        return null;
    }

    /*******************************************************************************************************************************************************************/
    /*                                                                     SINGLETON                                                                                   */
    /*******************************************************************************************************************************************************************/

    public static DeviceStateMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStateMonitor(context.getApplicationContext());
        }
        instance.contextRef = new SoftReference<Context>(context.getApplicationContext());
        return instance;
    }

    /*******************************************************************************************************************************************************************/
    /*                                                                     STATE REFRESH                                                                               */
    /*******************************************************************************************************************************************************************/

    public static void refreshStates(Context context, int trigger) {
        DeviceStateMonitor monitor = DeviceStateMonitor.getInstance(context);
        boolean shouldSyncIfNeeded = false;

        if (Build.VERSION.SDK_INT >= 26) {
            if (monitor.contextRef != null) {
                Context tempContext = monitor.contextRef.get();
                if (tempContext != null) {
                    boolean isAppForeground = SecurePreferences.getInstance(tempContext).isAppInForeground();
                    // For example, with a last trigger at 1000000 ms, the next task can start only
                    // after 1010000 ms.
                    boolean hasMinimalTimeGapPassed = LorvivelTimeStampUtil.getInstance().getTime(tempContext) - monitor.state.triggerTimeStamp > TimeUnit.SECONDS.toMillis(10);
                    shouldSyncIfNeeded = (!isAppForeground && hasMinimalTimeGapPassed);
                }
            }

            if (shouldSyncIfNeeded) {
                // The timestamp is set before the task starts, so calls within the next 10 s are
                // skipped while it runs.
                monitor.state.triggerTimeStamp = LorvivelTimeStampUtil.getInstance().getTime(monitor.contextRef.get());
                // run the task on a separate thread
                DeviceStateTask task = new DeviceStateTask(monitor, trigger);
                task.start();
            }
        } else {
            boolean isAppInForeground = SecurePreferences.getInstance(context).isAppInForeground();
            if (!isAppInForeground) {
                ContentValues cv = monitor.queryLocationState(context);
                if (cv != null) {
                    ScreenStateTable.getInstance().recordState(context, cv);

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The constructor reads this key when the instance is created again.
                    editor.putString("state_monitor_string", monitor.state.toJson()).apply();
                }
            }
        }
    }
}
