/*
 * Background thread that snapshots many device states for a DeviceStateMonitor and writes them to
 * the device-state table. It runs under the monitor singleton's lock and uses the monitor's
 * soft-referenced context. It does nothing while the app is in the foreground or for modes other
 * than 1, 2 and 3. A failing collector is logged and leaves a null entry, which is dropped before
 * the batch insert. Screen and airplane flags are read before the monitor calls and compared after
 * them to fire wakeup and sync events, and the monitor state is saved as JSON when anything was
 * stored or reported.
 */
package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.android.utils.DeviceStateMonitor;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class DeviceStateTask extends Thread {
    public final DeviceStateMonitor deviceStateMonitor;
    /**
     * Only the values 1, 2 and 3 lead to any collection in run.
     */
    public final int mode;

    public DeviceStateTask(DeviceStateMonitor deviceStateMonitor, int mode) {
        this.deviceStateMonitor = deviceStateMonitor;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Runs under the lock of the monitor singleton, so tasks holding that lock run one at a
        // time.
        synchronized (DeviceStateMonitor.instance.lock) {
            SoftReference<Context> softReference = this.deviceStateMonitor.contextRef;
            // The context may have been cleared or collected; the task then ends without doing
            // anything.
            if (softReference == null) return;
            Context context = softReference.get();
            if (context == null) return;
            // No states are collected or stored while the app is in the foreground.
            if (SecurePreferences.getInstance(context).isAppInForeground()) return;
            int i = this.mode;
            if (i == 1 || i == 2 || i == 3) {
                // The flags are captured before the queries and compared with
                // deviceStateMonitor.state afterwards, to detect transitions caused by the calls
                // in between.
                boolean screenWasOn = this.deviceStateMonitor.state.screenWasOn;
                boolean airPlaneWasOn = this.deviceStateMonitor.state.airPlaneWasOn;
                ArrayList<ContentValues> states = new ArrayList<>();
                states.add(DeviceStateMonitor.queryBluetoothState(this.deviceStateMonitor, context));
                ContentValues batteryState;
                // Each collector is called with false and wrapped on its own. A failure is logged
                // and leaves a null slot without stopping the rest.
                try {
                    batteryState = DeviceStateCollector.collectBatteryState(context, false);
                } catch (Exception e) {
                    Logger logger = Logger.getInstance(context);
                    Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryBatteryState", e);
                    batteryState = null;
                }
                states.add(batteryState);
                states.add(DeviceStateMonitor.queryWifiState(this.deviceStateMonitor, context));
                states.add(DeviceStateMonitor.queryProviderState(this.deviceStateMonitor, context));
                ContentValues ringerMode;
                try {
                    ringerMode = DeviceStateCollector.collectRingerMode(context, false);
                } catch (Exception e) {
                    Logger logger = Logger.getInstance(context);
                    Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryRingerMode", e);
                    ringerMode = null;
                }
                states.add(ringerMode);
                ContentValues soundMode;
                try {
                    soundMode = DeviceStateCollector.collectSoundMode(context, false);
                } catch (Exception e) {
                    Logger logger = Logger.getInstance(context);
                    Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "querySoundMode", e);
                    soundMode = null;
                }
                states.add(soundMode);
                ContentValues earphonesConnected;
                try {
                    earphonesConnected = DeviceStateCollector.collectEarphonesState(context, false);
                } catch (Exception e) {
                    Logger logger = Logger.getInstance(context);
                    Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryIsEarphonesConnected", e);
                    earphonesConnected = null;
                }
                states.add(earphonesConnected);
                ContentValues musicActive;
                try {
                    musicActive = DeviceStateCollector.collectMusicState(context, false);
                } catch (Exception e) {
                    Logger logger = Logger.getInstance(context);
                    Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryIsMusicActive", e);
                    musicActive = null;
                }
                states.add(musicActive);
                ContentValues screenOrientation;
                try {
                    screenOrientation = DeviceStateCollector.collectScreenOrientation(context, false);
                } catch (Exception e) {
                    Logger logger = Logger.getInstance(context);
                    Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.UTILS, "LorvivelDeviceStateMonitor", "queryScreenOrientation", e);
                    screenOrientation = null;
                }
                states.add(screenOrientation);
                // When either of these returns true, the state JSON is saved below even if no rows
                // were collected.
                boolean monitorChargingState = this.deviceStateMonitor.monitorChargingState(context);
                boolean monitorConnectivityState = DeviceStateMonitor.monitorConnectivityState(this.deviceStateMonitor, context);
                // The wakeup detector is told about the screen only on an off-to-on change: false
                // before and true after.
                if (this.deviceStateMonitor.state.screenWasOn && !screenWasOn) {
                    WakeupDetector.getInstance().onScreenOn(context);
                }

                // Any airplane-mode change notifies the wakeup detector. A forced sync is
                // requested only when the flag is now false.
                if (this.deviceStateMonitor.state.airPlaneWasOn != airPlaneWasOn) {
                    WakeupDetector.getInstance().onAirplaneModeChanged(context);
                    if (!this.deviceStateMonitor.state.airPlaneWasOn) {
                        DataCollectionUtils.syncWithServerIfNecessary(context.getApplicationContext(), true, SyncSource.SyncAirplaneModeNotActive, (RequestIdListener) null);
                    }
                }

                if (states != null) {
                    // Each remove(null) call deletes one null and returns false once none are
                    // left, so the loop strips every failed collector's slot. For example, [bt,
                    // null, wifi, null] becomes [bt, wifi].
                    while (states.remove(null)) {
                    }

                    if (!states.isEmpty()) {
                        DeviceStateTableHandler.getInstance().insertAll(context, states);
                        // The mode variable is reused here as a flag: 1 means rows were stored and
                        // the state should be saved.
                        i = 1;
                    } else {
                        i = 0;
                    }
                } else {
                    i = 0;
                }

                if (monitorConnectivityState || monitorChargingState) {
                    i = 1;
                }

                // Saves the monitor state as JSON in the default shared preferences only when rows
                // were inserted or a monitor call returned true.
                if (i != 0) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("state_monitor_string", this.deviceStateMonitor.state.toJson()).apply();
                }
            }
        }
    }
}
