/*
 * Ends a Bluetooth scan: stops it, resets scanState to 0, finishes and clears the SystemMonitor,
 * runs and clears the callbacks in scanSamples, and quits the scan HandlerThread.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.os.HandlerThread;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.SystemMonitor;

public class ScanStopTask implements Runnable {
    public final BluetoothScanner bluetoothScanner;
    public final Context context;

    public ScanStopTask(BluetoothScanner bluetoothScanner, Context context) {
        this.bluetoothScanner = bluetoothScanner;
        this.context = context;
    }

    @Override
    public void run() {
        // Only SecurityException is caught; it is logged, the monitor is ended with an error, and
        // the cleanup below still runs.
        try {
            this.bluetoothScanner.stopScan(context);
        } catch (SecurityException e) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.DEFAULT, "BluetoothScanner", "stopScanRunnable", e);
            e.printStackTrace();
            this.bluetoothScanner.endMonitorWithError(context, e.getMessage(), -1, SystemMonitor.Info.COMPLETE);
        }

        BluetoothScanner scanner = this.bluetoothScanner;
        scanner.scanState = 0;
        // Checking and clearing monitor under BluetoothScanner.lock keeps two lock holders from
        // finishing the same monitor.
        synchronized (BluetoothScanner.lock) {
            SystemMonitor monitor = scanner.monitor;
            if (monitor != null) {
                monitor.finish(context, SystemMonitor.Info.COMPLETE);
                scanner.monitor = null;
            }
        }

        // Callbacks run in list order, null entries are skipped, and the list is cleared so a
        // later run does not call them again.
        if (this.bluetoothScanner.scanSamples != null && !this.bluetoothScanner.scanSamples.isEmpty()) {
            for (int i = 0; i < this.bluetoothScanner.scanSamples.size(); i++) {
                CompletionCallback callback = this.bluetoothScanner.scanSamples.get(i);
                if (callback != null) {
                    callback.onComplete();
                }
            }

            this.bluetoothScanner.scanSamples.clear();
        }

        HandlerThread scanThread = this.bluetoothScanner.scanThread;
        if (scanThread != null) {
            scanThread.quitSafely();
        }
    }
}
