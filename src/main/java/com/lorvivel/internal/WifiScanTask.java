/*
 * Service command that starts an on-demand Wi-Fi scan. The work happens in onPrepare, while
 * execute and writeExtras do nothing, so nothing is added to the command's JSON form. It is not
 * exclusive, needs no network and may be retried.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanTask extends ServiceCommand {

	@Override
	public boolean isExclusive() {
		return false;
	}

	@Override
	public boolean requiresNetwork() {
		return false;
	}

	@Override
	public boolean canRetry() {
		return true;
	}

	public WifiScanTask(Context context, Intent intent) {
		super(context, intent);
	}

	public WifiScanTask(Context context, JSONObject jsonObject){
		super(context, jsonObject);	}

	@Override
	public void writeExtras(JSONObject jsonObject) throws JSONException {

	}

	@Override
	public void execute() {

	}

	@Override
	public void onPrepare() {
		Context applicationContext = appContext.getApplicationContext();
		// The shared scanner is created on first use, with the application context.
		if (OnDemandWifiScanner.instance == null) {
			OnDemandWifiScanner.instance = new OnDemandWifiScanner(applicationContext);
		}
		OnDemandWifiScanner scanner = OnDemandWifiScanner.instance;
		synchronized (scanner) {
			// a scan is started only while wifi or background scanning is available
			if (scanner.wifiManager.isWifiEnabled() || scanner.wifiManager.isScanAlwaysAvailable()) {
				Logger.log(scanner.context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "WifiScanner",
						"startScan()", null);
				// The receiver is registered before startScan, so results broadcast right after
				// the call are not missed. It stays registered even when startScan returns false.
				scanner.context.registerReceiver(scanner.scanReceiver, scanner.scanIntentFilter);
				if (scanner.wifiManager.startScan()) {
					// A started scan marks the scanner busy and clears earlier results, so old
					// results are not taken as this scan's.
					scanner.isScanning = Boolean.TRUE;
					scanner.lastScanResults = null;
				}
			}
		}
	}
}
