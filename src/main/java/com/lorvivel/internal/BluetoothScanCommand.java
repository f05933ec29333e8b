/*
 * Starts and stops a Bluetooth scan through one shared BluetoothScanner, which is created lazily
 * under a class lock. startScan queues a completion callback that calls onStart, then joins a scan
 * already running, refuses, or launches a new one with an 8-second stop task. Any failure, and
 * every stop, reaches the listener through onError, which also clears running.
 */
package com.lorvivel.internal;

import static com.lorvivel.android.utils.Logger.Category.DEFAULT;
import static com.lorvivel.android.utils.Logger.Level.DEBUG;
import static com.lorvivel.android.utils.Logger.Type.SCAN;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

public class BluetoothScanCommand extends ScanCollector {

	public BluetoothScanCommand(Context context){
		super(context);
	}
	@Override
	public boolean start() {
		// start never forces the scan, so shouldScan may still refuse it.
		boolean playload = startScan(false);
		return playload;
	}
	
	@Override
	public void stop() {
		BluetoothScanner scanner;
		// Creating the instance inside the class lock keeps concurrent callers from building two
		// scanners.
		synchronized (BluetoothScanner.class) {
			if(BluetoothScanner.instance==null){
				BluetoothScanner.instance = new BluetoothScanner(BluetoothScanner.appContext);
			}
			scanner = BluetoothScanner.instance;
		}
		scanner.stopScan(context);
		// Reported through onError on every call, even when no scan was running, so running is
		// cleared and the listener is told.
		onError(2097154, "Bluetooth scan stopped/canceled");
	}
	
	public boolean startScan(boolean forceScan) {
        boolean playload = true;
        // Set before any check; onStart or onError clears it again.
        running = true;
        BluetoothScanner scanner;
        synchronized (BluetoothScanner.class) {
        	if(BluetoothScanner.instance==null){
        		BluetoothScanner.instance = new BluetoothScanner(BluetoothScanner.appContext);
        	}
        	scanner = BluetoothScanner.instance;
        }
        // When invoked, it routes scan completion into this command's onStart.
        CompletionCallback callback = new CompletionCallback() {
			
			@Override
			public void onComplete() {
				BluetoothScanCommand.this.onStart();
			}
		};
        // scanSamples and scanState are read and changed only under this lock here, so the check
        // and the start happen as one step.
        synchronized (BluetoothScanner.lock) {
        	scanner.scanSamples.add(callback);
        	scanner.startMonitor(context);
        	// state 1 means a scan is already running, which counts as started
        	if (scanner.scanState != 1) {
        		Context applicationContext = context.getApplicationContext();
        		if (!scanner.shouldScan(applicationContext, forceScan)) {
        			// Clearing drops every queued callback, not only this one.
        			scanner.scanSamples.clear();
        			playload = false;
        		} else {
        			// Uses the LE scanner callback when supported and the legacy LE callback
        			// otherwise; either is set before performScan.
        			if (scanner.useLeScanner()) {
        				scanner.scanCallback = new BleScanCallback(scanner, applicationContext);
        			} else {
        				scanner.leScanCallback = new LegacyBleScanCallback(scanner, applicationContext);
        			}
        			// Built before performScan but posted only once the scan has started.
        			ScanStopTask timeout = new ScanStopTask(scanner, applicationContext);
        			if (scanner.performScan(applicationContext)) {
        				Logger.log(context, DEBUG, DEFAULT, SCAN, "BluetoothScanner", "scan()", "Started successfully");
        				scanner.scanThread = new HandlerThread("BluetoothScannerHandlerThread");
        				scanner.scanThread.start();
        				Looper looper = scanner.scanThread.getLooper();
        				// HandlerThread.getLooper returns null if the thread is no longer alive,
        				// so the main looper takes over.
        				if (looper == null) {
        					looper = applicationContext.getMainLooper();
        				}
        				// The stop task runs 8000 ms after the scan starts.
        				new Handler(looper).postDelayed(timeout, 8000L);
        				scanner.scanState = 1;
        				long time = LorvivelTimeStampUtil.getInstance().getTime(context);
        				// Records the scan start time in SecurePreferences under KEY_LAST_BT_SCAN.
        				SecurePreferences.getInstance(applicationContext).prefs.edit().putLong("KEY_LAST_BT_SCAN", time).apply();
        			} else {
        				scanner.endMonitor(applicationContext, SystemMonitor.Info.BT_DISABLED);
        				scanner.scanSamples.clear();
        				playload = false;
        			}
        		}
        	}
        }
        
		if (!playload) {
			onError(2097153, "Unable to start Buetooth scan");
		}
		return playload;
    }
}
