/*
 * Forwards each BLE scan result to BluetoothScanner.saveDevice with the stored scanner and
 * context, passing along the result's signal strength and device.
 */
package com.lorvivel.internal;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

public class BleScanCallback extends ScanCallback {

    public final BluetoothScanner scanner;
    public final Context context;

    public BleScanCallback(BluetoothScanner scanner, Context context) {
        this.scanner = scanner;
        this.context = context;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothScanner.saveDevice(scanner, context, result.getRssi(), result.getDevice());
    }

}
