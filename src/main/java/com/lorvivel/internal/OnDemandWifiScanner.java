package com.lorvivel.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.VisibleAccessPointsTableHandler;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.List;

/**
 * The on-demand Wi-Fi scan WifiScanTask starts. scanReceiver takes the results once, keeps them in
 * lastScanResults and stores them as visible access points, then unregisters itself.
 */
public class OnDemandWifiScanner {
    public static OnDemandWifiScanner instance;

    public final Context context;
    public final WifiManager wifiManager;
    public Boolean isScanning = Boolean.FALSE;
    public List<ScanResult> lastScanResults;
    public final IntentFilter scanIntentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

    public final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                return;
            }
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            try {
                List<ScanResult> results = wifiManager.getScanResults();
                lastScanResults = results;
                if (results != null) {
                    WifiInfo connection = wifiManager.getConnectionInfo();
                    String connectedBssid = connection != null ? connection.getBSSID() : null;
                    String connectedSsid = connection != null ? connection.getSSID() : null;
                    long time = LorvivelTimeStampUtil.getInstance().getTime(context);
                    for (ScanResult result : results) {
                        VisibleAccessPointsTableHandler.getInstance().insertScanResult(context, result, time, connectedBssid,
                                connectedSsid, DeviceUtils.getGatewayIp(context), Consts.Source.onChange);
                    }
                }
            } catch (SecurityException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.RECEIVER, "WifiScanner", "onReceive()", e);
            }
            isScanning = Boolean.FALSE;
        }
    };

    public OnDemandWifiScanner(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }
}
