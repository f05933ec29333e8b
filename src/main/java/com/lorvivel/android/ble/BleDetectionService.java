/*
 * Runs Bluetooth LE work as a started service where each start intent carries an integer command,
 * 1 for a scan and 2 for a GATT connection to a given device. Only one command runs at a time.
 * onCreate decides once whether the device can do BLE, and onStartCommand either runs a command at
 * once or queues its intent in pendingIntents. currentCommand returns to -1 only in
 * processNextCommand, so whatever finishes a command must call it or every later intent stays
 * queued. Once the queue is empty, processNextCommand starts a sync instead.
 */
package com.lorvivel.android.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.wtf.DeviceRegistry;
import com.lorvivel.wtf.Logger;
import com.lorvivel.wtf.PermissionPrefs;
import com.lorvivel.wtf.SettingsStore;
import com.lorvivel.wtf.SyncManager;

import java.util.ArrayList;

public class BleDetectionService extends Service {

    private IBinder binder = new LocalBinder();
    /**
     * FIFO queue of start intents that arrived while a command was running; processNextCommand
     * takes them from the front.
     */
    private ArrayList<Intent> pendingIntents;
    /**
     * Command being executed, with -1 meaning idle; set in handleCommand2 and reset only by
     * processNextCommand.
     */
    private int currentCommand = -1;

    private PermissionPrefs accessTokenProvider;
    private Handler handler;
    private boolean bleSupported;
    Logger logger;
    BluetoothAdapter bluetoothAdapter;
    SettingsStore settingsStore;
    DeviceRegistry deviceRegistry;
    private final String deviceNameUuid = "00002a29-0000-1000-8000-00805f9b34fb";
    /**
     * Read from the scan intent's extra each time command 1 starts, defaulting to false;
     * package-visible like the fields around it.
     */
    boolean forceServicesDiscovery = false;
    /**
     * Cleared at the start of each scan; containsScannedDevice matches devices against it by
     * address.
     */
    ArrayList<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();

    public class LocalBinder extends Binder {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger = Logger.getInstance(this);
        logger.log("Info", "BleDetectionService.onCreate()");

        // bleSupported stays false on every early exit below, so onStartCommand ignores any start
        // request that is still delivered after stopSelf.
        bleSupported = false;
        handler = new Handler();
        pendingIntents = new ArrayList<Intent>();
        accessTokenProvider = PermissionPrefs.getInstance(getApplicationContext());
        deviceRegistry = DeviceRegistry.getInstance();
        settingsStore = SettingsStore.getInstance();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            stopSelf();
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                stopSelf();
            } else if (!bluetoothAdapter.isEnabled()) {

                // Only the disabled-adapter case tells listeners, through this broadcast, before
                // the service stops.
                sendBroadcast(new Intent("com.lorvivel.android.ACTION_BLUETOOTH_IS_DISABLED"));

                stopSelf();
            } else {
                bleSupported = true;
            }
        }
    }

    public boolean isCommandRunning() {
        return currentCommand != -1;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            logger.log("Info", "BleDetectionService.onStartCommand() : intent == null");
            return super.onStartCommand(intent, flags, startId);
        } else {
            // A command needs both a stored access token and BLE support; otherwise the intent is
            // dropped, not queued for later.
            if (accessTokenProvider.getAccessToken() == null || !bleSupported) {
                logger.log("Info", "BleDetectionService.onStartCommand() : access token == null || !mBleSupported");

                return super.onStartCommand(intent, flags, startId);
            }

            int command = intent.getIntExtra("com.lorvivel.library.EXTRA_COMMAND", -1);

            // command 1 starts a new scan
            if (isCommandRunning() && command == 1) {
                // A scan request that arrives while busy is discarded rather than queued, whereas
                // any other command arriving while busy is queued below.
                logger.log("Info", "BleDetectionService.onStartCommand() : received command to start new scan while already executing some commands. this is unexpected, so we don't start the scan!");
                return super.onStartCommand(intent, flags, startId);
            } else {
                // When idle the intent runs now; when busy it is appended and runs after the
                // current command's work calls processNextCommand.
                if (!isCommandRunning()) {
                    logger.log("Info", "BleDetectionService.onStartCommand() : handleCommand(intent)");
                    handleCommand2(intent);
                } else {
                    pendingIntents.add(intent);
                }

                return super.onStartCommand(intent, flags, startId);
            }
        }
    }

    /**
     * Records the command before dispatching, so isCommandRunning reports true for the whole scan
     * or connection that follows.
     */
    private void handleCommand2(Intent intent) {
        currentCommand = intent.getIntExtra("com.lorvivel.library.EXTRA_COMMAND", -1);
        switch (currentCommand) {
            case 1:

                forceServicesDiscovery = intent.getBooleanExtra("com.nerua.android.EXTRA_FORCE_SERVICES_DISCOVERY", false);

                this.startLeScan();

                break;

            case 2:

                connectToDevice(intent);

                break;

            default:
                break;
        }
    }

    /**
     * Opens a GATT connection with autoConnect false to the device in the intent's EXTRA_DEVICE,
     * with the outcome delivered to GattCallback. With no device there is nothing to wait for, so
     * it moves straight on to the next command.
     */
    @TargetApi(18)
    private void connectToDevice(Intent intent) {
        BluetoothDevice targetDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (targetDevice == null) {
            logger.log("Error", "unexpected situation: intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) returned null!");

            processNextCommand();
        } else {
            logger.log("Info", "started connectGatt for device " + targetDevice.getAddress() + "...");

            targetDevice.connectGatt(this, false, new GattCallback(this, targetDevice));
        }
    }

    /**
     * Starts a fresh scan and schedules ScanTimeoutTask on the service's handler 8000 ms later
     * with the same callback instance. If bluetoothAdapter is null no scan starts, yet the timeout
     * task is still posted.
     */
    private void startLeScan() {
        BleScanCallback le_scanCallback = new BleScanCallback(this);

        scannedDevices.clear();

        logger.log("Info", "startLeScan called");

        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(le_scanCallback);
            bluetoothAdapter.startLeScan(le_scanCallback);
        }

        ScanTimeoutTask task = new ScanTimeoutTask(this, le_scanCallback);
        handler.postDelayed(task, 8000L);
    }

    /**
     * Marks the service idle first so that handleCommand2 can record a new command. With nothing
     * queued it starts a sync tagged with the Ble source; otherwise it runs the oldest queued
     * intent.
     */
    protected void processNextCommand() {
        currentCommand = -1;

        if (this.pendingIntents.size() == 0) {
            SyncManager.startSync(this, false, true, new SyncCompletionCallback(this), Consts.SyncSource.Ble);
        } else {
            handleCommand2(this.pendingIntents.remove(0));
        }
    }

    @Override
    public void onDestroy() {
        logger.log("Info", "BleDetectionService.onDestroy()");

        super.onDestroy();
    }

    /**
     * Linear search comparing hardware addresses case-insensitively, so an upper-case and a
     * lower-case form of one address count as the same device.
     */
    protected boolean containsScannedDevice(BluetoothDevice device) {
        for (BluetoothDevice scannedDevice : this.scannedDevices) {
            if (scannedDevice.getAddress().equalsIgnoreCase(device.getAddress())) return true;
        }

        return false;
    }
}
