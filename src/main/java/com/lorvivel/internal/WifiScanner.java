/*
 * Runs Wi-Fi access point scans, stores what each scan finds and tells waiting listeners when a
 * scan ends. startScan checks shouldScan, registers scanResultsReceiver and asks WifiManager to
 * scan. It also posts a 10-second timeout on a new HandlerThread. Either the receiver or the
 * timeout then calls stopScan, which unregisters the receiver, resets scanState, notifies
 * listeners and quits the thread. A SystemMonitor record follows each attempt from createMonitor
 * until it is completed or finished with a reason.
 */
package com.lorvivel.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.VisibleAccessPointsTableHandler;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanner {

    public static WifiScanner instance;
    public final Object monitorLock = new Object();
    public final Object scanLock = new Object();
    public final Object stateLock = new Object();
    /**
     * Monitor for the current attempt, or null when none is open. It is guarded by monitorLock and
     * cleared once recorded, so each attempt is reported once.
     */
    public SystemMonitor monitor;
    public HandlerThread scanThread;
    /**
     * Handles SCAN_RESULTS_AVAILABLE_ACTION. With location permission, it reads the results and
     * connection info, records a simulated disconnect when needed, stores every result plus an
     * encrypted summary, and completes the monitor. Every path that returns normally ends in
     * stopScan with success, including other actions, empty results and missing permission.
     */
    public BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Context appContext = context.getApplicationContext();

            // check action
            final String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // get settings
                final WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

                boolean isPermissionGranted = isLocationGranted(context);
                if (wifiManager != null && isPermissionGranted) {
                    try {
                        final List<ScanResult> results = wifiManager.getScanResults();
                        // An empty result list stores nothing and leaves the monitor open;
                        // createMonitor then reuses it on the next attempt.
                        if (results != null && results.size() > 0) {
                            String currentConnectedBssid = "";
                            String ssid = "";

                            // get gateway mac address
                            final WifiInfo info = wifiManager.getConnectionInfo();
                            if (info != null) {
                                currentConnectedBssid = info.getBSSID();
                                ssid = info.getSSID();
                            }

                            // Only under this device and target condition does the code compare
                            // this scan with the router remembered in SecurePreferences.
                            if (DeviceUtils.isOreoAndTargetSdk26(appContext)) {

                                String lastConnectedBssid = SecurePreferences.getInstance(appContext).prefs
                                        .getString("KEY_LAST_CONNECTED_MAC_ADDRESS", "");
                                String lastConnectedSSID = SecurePreferences.getInstance(appContext).prefs
                                        .getString("KEY_LAST_CONNECTED_SSID", "");
                                int lastConnectionRssi = SecurePreferences.getInstance(appContext).prefs
                                        .getInt("KEY_LAST_CONNECTED_RSSI", 0);

                                // getBSSID can return null; it is normalized to "" so the
                                // comparison below works.
                                String connectedBssid = currentConnectedBssid == null ? "" : currentConnectedBssid;

                                boolean found = false;
                                // The loop does not stop at a match; found ends up true if any
                                // result carries the remembered BSSID.
                                for (int i = 0; i < results.size(); i++) {
                                    if (lastConnectedBssid.equals(results.get(i).BSSID)) {
                                        found = true;
                                    }
                                }

                                // the last connected router is gone from the scan - record a disconnect
                                if (!TextUtils.isEmpty(lastConnectedBssid) && !lastConnectedBssid.equals(connectedBssid) && !found) {
                                    // Reached when a router was remembered, the device is no
                                    // longer connected to it, and it no longer appears in the
                                    // scan. A row for it is inserted with its last SSID, its RSSI
                                    // and the current gateway IP, tagged "simulateDisconnect".
                                    VisibleAccessPointsTableHandler.getInstance().insertWifiNetwork(appContext,
                                            lastConnectedSSID,
                                            lastConnectedBssid,
                                            lastConnectionRssi,
                                            LorvivelTimeStampUtil.getInstance().getTime(appContext),
                                            false,
                                            DeviceUtils.getGatewayIp(appContext), Consts.Source.onChange,
                                            "simulateDisconnect", true);

                                    // The remembered values are reset, RSSI to -1, so the same
                                    // disconnect is not written again on the next scan.
                                    SecurePreferences.getInstance(appContext).prefs.edit()
                                            .putString("KEY_LAST_CONNECTED_MAC_ADDRESS", "").apply();

                                    SecurePreferences.getInstance(appContext).prefs.edit()
                                            .putString("KEY_LAST_CONNECTED_SSID", "").apply();

                                    SecurePreferences.getInstance(appContext).prefs.edit()
                                            .putInt("KEY_LAST_CONNECTED_RSSI", -1).apply();
                                }


                            }

                            // insert results to DB
                            final long time = LorvivelTimeStampUtil.getInstance().getTime(context);
                            // Every result is stored with one shared timestamp and the BSSID, SSID
                            // and gateway IP read at this moment, with source continuous.
                            for (int i = 0; i < results.size(); i++) {
                                VisibleAccessPointsTableHandler.getInstance().insertScanResult(appContext, results.get(i), time, currentConnectedBssid, ssid, DeviceUtils.getGatewayIp(context), Consts.Source.continuous);
                            }

                            // Saves the summary that shouldScan reads to reject repeated forced
                            // scans.
                            saveLastScanResult(appContext, results, currentConnectedBssid);


                            // Completed and cleared under monitorLock, so a later finishMonitor
                            // call finds null and records nothing more.
                            synchronized (monitorLock) {
                                if (monitor != null) {
                                    monitor.succeed(appContext, SystemMonitor.Info.COMPLETE);
                                    monitor = null;
                                }
                            }
                        }
                    } catch (final SecurityException ex) {
                        // Only SecurityException is caught here; the stopScan call at the end
                        // still runs.
                        Logger.logException(Logger.getInstance(appContext).context, Logger.Level.ERROR, Logger.Category.RECEIVER, "VapScanner", "mWifiScanResultsReceiver.onReceiver()", ex);
                    }

                } else {
                    // Reached when the manager is null or when isLocationGranted returned false.
                    Logger.log(appContext, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "mWifiScanResultsReceiver:onReceive()", "wifi manager is null");
                }

            }
            // Ends the scan after every broadcast this receiver gets, whatever its action.
            stopScan(appContext, true);
        }

    };

    /**
     * 0 means idle; 1 means a scan is running with the receiver registered. stopScan resets it to
     * 0.
     */
    public int scanState = 0;

    /**
     * Callbacks waiting for the current scan, guarded by stateLock and emptied by every stopScan.
     */
    public ArrayList<CompletionCallback> listeners = new ArrayList<>();

    /**
     * Serializes the scan as JSON: a timestamp, the connected BSSID (null stored as ""), and each
     * result's BSSID, SSID and level. It encrypts the JSON with the preference store's cipher and
     * saves it under KEY_LAST_VAP_SCAN_RESULT. A JSONException leaves a partial object, which is
     * still stored. A null encryption result stores nothing.
     */
    public void saveLastScanResult(Context context, List<ScanResult> results, String currentConnectedBssid) {
        if (results.size() > 0) {
            if (currentConnectedBssid == null) {
                currentConnectedBssid = "";
            }
            JSONObject scanJson = new JSONObject();
            try {
                scanJson.put("timestamp", LorvivelTimeStampUtil.getInstance().getTime(context));
                scanJson.put("current_bssid", currentConnectedBssid);
                JSONArray resultsJson = new JSONArray();
                for (ScanResult result : results) {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("bssid", result.BSSID);
                    resultJson.put("ssid", result.SSID);
                    resultJson.put("level", result.level);
                    resultsJson.put(resultJson);
                }
                scanJson.put("last_scan_result", resultsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SecurePreferences preferenceStore = SecurePreferences.getInstance(context);
            String json = scanJson.toString();
            if (!TextUtils.isEmpty(json)) {
                // the scan result is stored encrypted
                String encrypted = preferenceStore.cipher.encrypt(json);
                if (encrypted != null) {
                    preferenceStore.prefs.edit().putString("KEY_LAST_VAP_SCAN_RESULT", encrypted).apply();
                }
            }
        }
    }

    /**
     * Ends a scan. The receiver is unregistered only when scanState is non-zero. Listeners get
     * onComplete only when isSuccess is true, but the list is cleared either way, so a failed
     * attempt drops its callbacks without calling them.
     */
    public void stopScan(final Context context, final boolean isSuccess) {

        synchronized (stateLock) {
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "stopScan()", "State: " + scanState);

            // unregister broadcast receiver if needed
            if (scanState != 0) {
                try {
                    // Any exception from unregistering is printed and ignored, so the state reset
                    // below always happens.
                    context.getApplicationContext().unregisterReceiver(scanResultsReceiver);
                } catch (final Exception e) {
                    e.printStackTrace();

                }
            }

            // update state

            scanState = 0;

            if (listeners != null && !listeners.isEmpty()) {

                if (isSuccess) {
                    for (int i = 0; i < listeners.size(); i++) {
                        CompletionCallback callback = listeners.get(i);
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                }

                listeners.clear();

            }

            if (scanThread != null) {
                // quitSafely discards delayed messages not yet due, so a pending 10-second timeout
                // is dropped when the receiver ends the scan first.
                scanThread.quitSafely();
            }
        }


    }

    /**
     * Serialized by scanLock. Returns true when a scan was started, or when one is already
     * running, in which case the new listener joins it. Returns false when Wi-Fi is unavailable,
     * shouldScan declines, or the scan request fails.
     */
    public boolean startScan(final Context context, final boolean isForceScan, CompletionCallback newListener) {
        synchronized (scanLock) {

            final Context appContext = context.getApplicationContext();

            // Timeout task: after 10 seconds it ends the scan as a success even if no results
            // arrived, so listeners are still called.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    stopScan(appContext, true);
                }
            };

            // create system monitor
            createMonitor(appContext);

            // check if has network
            final WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                Logger.log(appContext, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "scan()", "WiFi unavailable");

                // record no wifi adapter
                finishMonitor(appContext, SystemMonitor.Info.WIFI_DISABLED);

                return false;
            }

            // The listener is added before the running-scan check, so a joining caller is notified
            // when that scan ends. On the paths below that call stopScan with false, it is cleared
            // without a call.
            synchronized (stateLock) {
                // update list of listeners
                listeners.add(newListener);

                // scan already in process
                if (scanState == 1) {
                    return true;
                }
            }

            // shouldScan finishes the monitor with its reason before returning false, except on
            // the already-scanning path.
            if (!shouldScan(appContext, isForceScan)) {

                stopScan(appContext, false);

                return false;
            }

            // register for scanResults
            appContext.registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            boolean success = false;
            boolean isPermissionGranted = isLocationGranted(appContext);
            // start scanning
            if (isPermissionGranted) {

                try {
                    // WifiManager.startScan can return false when the platform refuses the
                    // request.
                    success = wifiManager.startScan();
                } catch (final NullPointerException e) {
                    Logger.log(appContext, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.SCAN, "VapScanner", "scan()", "startScan of WifiManager threw an NPE - scan cannot be performed.");
                }

            }
            if (!success) {
                // update monitor

                if (isPermissionGranted) {
                    // Without permission the monitor records NO_LOCATION_PERMISSION; with
                    // permission the failure reason is NONE.
                    finishMonitor(appContext, SystemMonitor.Info.NONE);
                } else {
                    finishMonitor(appContext, SystemMonitor.Info.NO_LOCATION_PERMISSION);
                }
                // unregister receiver
                try {
                    // Unregistered here because scanState is still 0, so the stopScan call below
                    // skips unregistering.
                    appContext.unregisterReceiver(scanResultsReceiver);
                } catch (final IllegalArgumentException e) {
                    Logger.logException(appContext, Logger.Level.ERROR, Logger.Category.RECEIVER, "VapScanner", "scan()", e);
                }

                stopScan(appContext, false);

            } else {

                // set scan state as being in process and post the timeout runnable to the thread
                scanState = 1;

                // A new thread for each started scan; stopScan quits it.
                scanThread = new HandlerThread("VapScannerHandlerThread");
                scanThread.start();

                // getLooper returns null if the thread is not alive; the timeout then runs on the
                // context's main looper instead.
                Looper looper = scanThread.getLooper();
                if (looper == null) {
                    looper = context.getMainLooper();
                }

                Handler scanTimeoutHandler = new Handler(looper);

                scanTimeoutHandler.postDelayed(r, 10000L);

                // update preferences last AP scan

                SecurePreferences.getInstance(appContext).prefs.edit().putLong("KEY_LAST_AP_SCAN", LorvivelTimeStampUtil.getInstance().getTime(appContext)).apply();


            }


            return success;

        }

    }

    /**
     * Treats the result of StateAlertManager.handleLocationRequest as whether location is
     * permitted; false is logged as a warning.
     */
    public final boolean isLocationGranted(Context context) {

        boolean isRequested = StateAlertManager.getInstance().handleLocationRequest(context);
        if (!isRequested) {
            Logger.log(context, Logger.Level.WARNING, Logger.Category.SERVICE,
                    Logger.Type.SCAN, "c8",
                    "isPermissionGranted()",
                    "Location permission is not granted by the user");
            return false;
        }

        return true;
    }

    /**
     * No access token gives false with NOT_LOGGED_IN. A running scan gives false with IN_PROCESS
     * added to the monitor. A forced scan is refused only when the stored last scan is from the
     * same connected router and less than 600000 ms old. Otherwise a scan needs 900000 ms to have
     * passed since KEY_LAST_AP_SCAN.
     */
    public final boolean shouldScan(final Context context, final boolean isForceScan) {

        // return false if user logged out
        if (TextUtils.isEmpty(SecurePreferences.getInstance(context).getAccessToken())) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "shouldScan()", "User logged out");
            finishMonitor(context, SystemMonitor.Info.NOT_LOGGED_IN);
            return false;
        }

        // return false if already scanning
        if (scanState == 1) {
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "shouldScan()", "Already scanning");

            SystemMonitor.ActionType actionType = SystemMonitor.ActionType.WIFI;
            SystemMonitor.Info info = SystemMonitor.Info.IN_PROCESS;

            // The monitor is annotated but not finished or cleared here, because the running scan
            // still owns it.
            synchronized (monitorLock) {
                if (monitor != null) {
                    monitor.addExtInfo(context, actionType, info);
                }
            }

            return false;
        }

        if (isForceScan) {

            boolean isLastScanIdentical = false;

            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            WifiInfo connectionInfo = null;
            String currentConnectedBssid = null;

            if (wifiManager != null) {
                connectionInfo = wifiManager.getConnectionInfo();
            }


            // The BSSID is used only while connected to a router. Quotes and &quot; entities are
            // stripped so it matches the stored value.
            if (connectionInfo != null && DeviceUtils.isConnectedToRouter(context)) {
                currentConnectedBssid = connectionInfo.getBSSID();
                if (currentConnectedBssid != null) {
                    currentConnectedBssid = currentConnectedBssid.replace("&quot;", "").replace("\"", "");
                }
            }

            if (!TextUtils.isEmpty(currentConnectedBssid)) {

                SecurePreferences preferenceStore = SecurePreferences.getInstance(context);
                String lastReadJson = null;
                final String storedResult = preferenceStore.prefs.getString("KEY_LAST_VAP_SCAN_RESULT", null);
                // A stored value containing "timestamp" is read as plain JSON; anything else is
                // decrypted first. A null decrypt result leaves lastReadJson empty and lets the
                // forced scan run.
                if (storedResult != null) {
                    // a stored value holding plain JSON is not encrypted
                    if (storedResult.contains("timestamp")) {
                        lastReadJson = storedResult;
                    } else {
                        lastReadJson = preferenceStore.cipher.decrypt(storedResult);
                    }
                }

                if (!TextUtils.isEmpty(lastReadJson)) {

                    try {
                        JSONObject scanJson = new JSONObject(lastReadJson);
                        // A missing key gives "", which never equals the non-empty current BSSID.
                        final String lastConnectedBssid = scanJson.optString("current_bssid", "");


                        if (lastConnectedBssid.equals(currentConnectedBssid)) {
                            final long scanTime = scanJson.optLong("timestamp", 0L);


                            long currentTime = LorvivelTimeStampUtil.getInstance().getTime(context);
                            // Example: scan stored at 1000000, now 1300000 gives an age of 300000,
                            // below 600000, so a forced scan on the same router is rejected.
                            final long scanAge = currentTime - scanTime;


                            if (scanAge < 600000L) {
                                isLastScanIdentical = true;
                            }

                        }
                    } catch (JSONException e) {
                        // Unparseable stored JSON leaves isLastScanIdentical false, so the forced
                        // scan goes ahead.
                        Logger.logException(context, Logger.Level.ERROR, Logger.Category.DEFAULT, "VapScanner", "isLastScanIdentical()", e);
                    }


                }
            }

            if (isLastScanIdentical) {
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN,
                        "VapScanner", "shouldScan()", "force scan rejected - no change in router connection");

                return false;
            }
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "shouldScan()", "force scan");
            return true;
        }


        // return false if less than 15 minutes have elapsed since last scan

        boolean isEnoughTimeSinceLastScan = DataCollectionUtils.isIntervalElapsed(context, "KEY_LAST_AP_SCAN",
                900000L);
        // startScan writes KEY_LAST_AP_SCAN after each started scan, so this spaces out non-forced
        // scans measured from the last start.
        if (!isEnoughTimeSinceLastScan) {

            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "VapScanner", "shouldScan()", "Delay between scans");

            //update monitor and return
            finishMonitor(context, SystemMonitor.Info.DC_INTERVAL);
            return false;
        }

        return true;
    }


    /**
     * Opens a Wi-Fi data collection monitor stamped with the trigger time. An already-open monitor
     * is kept, so repeated calls leave a single record.
     */
    public final void createMonitor(Context context) {
        synchronized (monitorLock) {
            if (monitor == null) {
                monitor = new SystemMonitor();
                monitor.action = MonitorAction.DATA_COLLECTION;
                monitor.actionType = SystemMonitor.ActionType.WIFI;
                monitor.triggeredAt = LorvivelTimeStampUtil.getInstance().getTime(context);
            }
        }
    }

    /**
     * Records the reason as a failure with code 1000, writes the record, then clears the monitor.
     * With no open monitor it does nothing, so only the first finish or completion for an attempt
     * is recorded.
     */
    public final void finishMonitor(Context context, SystemMonitor.Info info) {
        synchronized (monitorLock) {
            if (monitor == null) {

                return;
            }
            monitor.recordFailure(null, 1000, new SystemMonitor.Info[]{info});
            monitor.insertRecord(context);
            monitor = null;
        }
    }
}
