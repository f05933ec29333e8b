/*
 * Runs Bluetooth LE scans and tracks each collection attempt with a SystemMonitor. The constructor
 * opens a monitor. shouldScan checks, in order, hardware support, login, the adapter, the
 * adapter's enabled state, a running scan and the scan interval, and it closes the monitor with a
 * reason at most of these stops. performScan restarts the LE scan and clears the per-scan device
 * list. saveDevice then stores each newly seen address once per scan. The monitor field is guarded
 * by scanLock, and foundDevices together with scan start and stop are guarded by deviceLock.
 */
package com.lorvivel.internal;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.lorvivel.android.database.BluetoothDetectedDevicesTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.ArrayList;
import java.util.TimeZone;

public class BluetoothScanner {

    public static Context appContext;
    public static BluetoothScanner instance;
    /**
     * Guards the monitor field. Each start and end method checks and replaces monitor only while
     * holding this lock.
     */
    public static final Object scanLock = new Object();
    public ScanCallback scanCallback;
    public BluetoothAdapter.LeScanCallback leScanCallback;
    public BluetoothAdapter bluetoothAdapter;
    public SystemMonitor monitor;
    /**
     * shouldScan treats any nonzero value as a scan already in progress.
     */
    public int scanState;
    public static final Object lock = new Object();
    /**
     * Per-instance lock shared by performScan, stopScan and saveDevice, so a list clear cannot
     * interleave with a duplicate check.
     */
    public Object deviceLock = new Object();

    public ArrayList<CompletionCallback> scanSamples;
    public HandlerThread scanThread;
    public BluetoothDetectedDevicesTableHandler detectedDevicesTable;

    /**
     * Devices already written during the current scan; performScan empties it so each scan can
     * store every device once.
     */
    public ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();


    /**
     * Stopping before starting lets the same scanCallback be registered again without failing as
     * already started. Returns true only when a scan was requested.
     */
    public final boolean performScan(final Context context){
        synchronized (deviceLock){
            foundDevices.clear(); //Clearing selection
            if ((this.bluetoothAdapter != null) && (this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
                try {
                    // On API 31 and above without the BLUETOOTH_SCAN grant, no branch runs and the
                    // method falls through to return false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        if(ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED){
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                            return true;
                        }
                    }else if(useLeScanner()){
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                        return true;
                    }else {
                        this.bluetoothAdapter.stopLeScan(leScanCallback);
                        return this.bluetoothAdapter.startLeScan(leScanCallback);
                    }
                } catch (IllegalStateException e) {
                    Logger.logException(Logger.getInstance(context).context, Logger.Level.ERROR, Logger.Category.DEFAULT, "BluetoothScanner", "performScan", e);
                } catch (NullPointerException e) {
                    Logger.logException(Logger.getInstance(context).context, Logger.Level.ERROR, Logger.Category.DEFAULT, "BluetoothScanner", "performScan", e);
                }
            }
            return false;
        }
    }

    /**
     * Keeps the given context in the static appContext, so every instance shares it. Opens a
     * monitor immediately, which a later shouldScan rejection or endMonitor call closes.
     */
    public BluetoothScanner(Context context) { //appContext
        BluetoothScanner.appContext = context;
        scanState = 0;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        detectedDevicesTable = BluetoothDetectedDevicesTableHandler.getInstance();
        scanSamples = new ArrayList<>(2);
        startMonitor(BluetoothScanner.appContext);
    }

    /**
     * Static and given the scanner explicitly. A null device is ignored. Addresses are compared
     * case-insensitively against foundDevices, so repeat sightings in one scan are dropped.
     */
    public static void saveDevice(BluetoothScanner bluetoothScanner, Context appContext, int rssi, BluetoothDevice device) {
        if (device == null) {
            return;
        }
        synchronized (bluetoothScanner.deviceLock) {
            boolean deviceFound = false;
            for(BluetoothDevice btDevice : bluetoothScanner.foundDevices){
                if(btDevice.getAddress().equalsIgnoreCase(device.getAddress())){
                    deviceFound = true;
                    break;
                }
            }
            if(deviceFound){
                return;
            }

            BluetoothDetectedDevicesTableHandler table = bluetoothScanner.detectedDevicesTable;
            long time = LorvivelTimeStampUtil.getInstance().getTime(appContext);
            // A SecurityException from building or inserting the row is logged. The device is
            // still added below, so it is not retried during this scan.
            try {
                DatabaseHelper.insert(appContext, "bluetooth_detected_devices",
                        table.createRecord(
                                appContext.getApplicationContext(),
                                time,
                                rssi,
                                device,
                                TimeZone.getDefault().getID()));
            } catch (SecurityException e) {
                Logger logger = Logger.getInstance(appContext);
                Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.DATABASE, "BluetoothDetectedDevicesTableHandler", "insert()", e);
            }
            bluetoothScanner.foundDevices.add(device);
        }
    }

    /**
     * Uses the same scanner path as performScan. If stopping throws, the monitor is closed with
     * code -1 and info COMPLETE.
     */
    public void stopScan(final Context context) {
        synchronized (deviceLock){
            if ((bluetoothAdapter != null) && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
                try {
                    if(useLeScanner()){
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(this.scanCallback);
                    }else {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                } catch (IllegalStateException | NullPointerException e) {
                    Logger.logException(context, Logger.Level.ERROR, Logger.Category.DEFAULT, "BluetoothScanner", "stopScanRunnable", e);
                    endMonitorWithError(context, e.getMessage(), -1, SystemMonitor.Info.COMPLETE);
                }
            }
        }
    }

    /**
     * Records the failure and writes it only when a context is given, then clears monitor so later
     * end calls do nothing until startMonitor runs again.
     */
    public final void endMonitorWithError(Context context, String errorMessage, int errorCode, SystemMonitor.Info info) {
        synchronized (scanLock) {
            if (monitor == null) {
                return;
            }
            monitor.recordFailure(errorMessage, errorCode, info);
            if (context != null) {
                monitor.insertRecord(context);
            }
            monitor = null;
        }
    }

    /**
     * Closes the monitor with code 1000 and no message; callers pass the reason as info.
     */
    public final void endMonitor(Context context, SystemMonitor.Info info) {
        synchronized (scanLock) {
            if (monitor == null) {
                return;
            }
            monitor.recordFailure(null, 1000, info);
            monitor.insertRecord(context);
            monitor = null;
        }
    }

    /**
     * Creates a monitor only when none is open, so an open monitor keeps its original triggeredAt.
     */
    public final void startMonitor(Context context) {
        synchronized (scanLock) {
            if (monitor == null) {
                monitor = new SystemMonitor();
                monitor.action = MonitorAction.DATA_COLLECTION;
                monitor.actionType = SystemMonitor.ActionType.BLUETOOTH;
                monitor.triggeredAt = LorvivelTimeStampUtil.getInstance().getTime(context);
            }
        }
    }


    /**
     * The monitor is closed with a reason on every rejection except a SecurityException and a scan
     * already running. skipDPT bypasses only the interval check.
     */
    public final boolean shouldScan(Context context, boolean skipDPT) {
        PackageManager packageManager = context.getPackageManager();

        if (!packageManager.hasSystemFeature("android.hardware.bluetooth_le")) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN, "BluetoothScanner", "shouldScan()", "Ble not supported");
            endMonitor(context, SystemMonitor.Info.NO_BT);
            return false;
        }

        if (TextUtils.isEmpty(SecurePreferences.getInstance(context).getAccessToken())) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN, "BluetoothScanner", "shouldScan()", "User logged out");
            endMonitor(context, SystemMonitor.Info.NOT_LOGGED_IN);
            return false;
        }

        if (this.bluetoothAdapter == null) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN, "BluetoothScanner", "shouldScan()", "Bluetooth is not supported on this hardware platform");
            endMonitor(context, SystemMonitor.Info.NO_BT);
            return false;
        }


        try {
            if(!this.bluetoothAdapter.isEnabled()) {
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "BluetoothScanner", "shouldScan()", "Bluetooth is currently disabled");
                endMonitor(context, SystemMonitor.Info.BT_DISABLED);
                return false;
            }
        } catch (SecurityException securityException) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.DEFAULT, "BluetoothScanner", "shouldScan()", securityException);
            return false;
        }

        // A running scan adds IN_PROCESS information to the open monitor but leaves it open for
        // that scan.
        if (scanState != 0) {
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "BluetoothScanner", "shouldScan()", "Already scanning");
            SystemMonitor.ActionType type = SystemMonitor.ActionType.BLUETOOTH;
            SystemMonitor.Info info = SystemMonitor.Info.IN_PROCESS;


            synchronized (scanLock) {
                SystemMonitor systemMonitor = this.monitor;
                if (systemMonitor != null) systemMonitor.addExtInfo(context, type, info);
            }
            return false;
        }

        // at most one scan every 15 minutes unless forced
        if (!DataCollectionUtils.isIntervalElapsed(context,
                "KEY_LAST_BT_SCAN",
                900000L) && !skipDPT) {
            // Reached only when the interval tracked under KEY_LAST_BT_SCAN has not passed and
            // skipDPT is false; the monitor closes with DC_INTERVAL.
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "BluetoothScanner", "shouldScan()", "Delay between scans");
            endMonitor(context, SystemMonitor.Info.DC_INTERVAL);
            return false;
        }

        return true;
    }

    /**
     * Always returns true, so stopScan and the pre-API-31 path of performScan use
     * BluetoothLeScanner with scanCallback.
     */
    public final boolean useLeScanner(){
        return true;
    }
}
