/*
 * Receives results from the older LE scan API and passes each device with its signal strength to
 * BluetoothScanner.saveDevice; the raw scan record bytes are not used.
 */
package com.lorvivel.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class LegacyBleScanCallback implements BluetoothAdapter.LeScanCallback {
    public final BluetoothScanner scanner;
    public final Context context;

    public LegacyBleScanCallback(BluetoothScanner scanner, Context context) {
        this.scanner = scanner;
        this.context = context;
    }

    @Override public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
        BluetoothScanner.saveDevice(scanner, context, rssi, bluetoothDevice);
    }
}
