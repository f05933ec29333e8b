package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi access points: every router seen by a scan (insertScanResult) and every connect or
 * disconnect (insertWifiNetwork). Each row keeps one JSON object in column_json_bundle and its
 * timestamp in milliseconds; the "routers" channel sends them.
 */
public class VisibleAccessPointsTableHandler extends BaseTableHandler {

    public static VisibleAccessPointsTableHandler instance;

    public VisibleAccessPointsTableHandler() {
    }

    public static VisibleAccessPointsTableHandler getInstance() {
        if (instance == null) {
            instance = new VisibleAccessPointsTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "visible_access_points";
    }

    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }

    /**
     * Stores a connect (connected true) or disconnect of the given router. A real connect is also
     * remembered as the last connected router, which WifiScanner uses to notice a disconnect that
     * no broadcast reported; a real disconnect forgets it.
     */
    public long insertWifiNetwork(Context context, String ssid, String bssid, int rssi, long time, boolean connected,
                                  String gatewayIp, Consts.Source source, String trigger, boolean simulated) {
        JSONObject bundle = new JSONObject();
        try {
            bundle.put("ssid", ssid);
            bundle.put("bssid", bssid);
            bundle.put("rssi", rssi);
            bundle.put("timestamp", time);
            bundle.put("connected", connected);
            bundle.put("gateway_ip", gatewayIp);
            bundle.put("source", source.name());
            bundle.put("trigger", trigger);
            bundle.put("simulated", simulated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!simulated) {
            SecurePreferences preferences = SecurePreferences.getInstance(context);
            preferences.prefs.edit()
                    .putString("KEY_LAST_CONNECTED_MAC_ADDRESS", connected && bssid != null ? bssid : "")
                    .putString("KEY_LAST_CONNECTED_SSID", connected && ssid != null ? ssid : "")
                    .putInt("KEY_LAST_CONNECTED_RSSI", connected ? rssi : -1)
                    .apply();
        }
        return insertBundle(context, time, bundle);
    }

    /**
     * Stores one router of a scan; it counts as connected when its BSSID is the one the device is
     * connected to (connectedSsid is then its name).
     */
    public long insertScanResult(Context context, ScanResult result, long time, String connectedBssid, String connectedSsid,
                                 String gatewayIp, Consts.Source source) {
        boolean connected = result.BSSID != null && result.BSSID.equals(connectedBssid);
        JSONObject bundle = new JSONObject();
        try {
            bundle.put("ssid", result.SSID);
            bundle.put("bssid", result.BSSID);
            bundle.put("rssi", result.level);
            bundle.put("frequency", result.frequency);
            bundle.put("capabilities", result.capabilities);
            bundle.put("timestamp", time);
            bundle.put("connected", connected);
            if (connected) {
                bundle.put("connected_ssid", connectedSsid == null ? null : connectedSsid.replaceAll("^\"|\"$", ""));
                bundle.put("gateway_ip", gatewayIp);
            }
            bundle.put("source", source.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return insertBundle(context, time, bundle);
    }

    private long insertBundle(Context context, long time, JSONObject bundle) {
        ContentValues values = new ContentValues();
        values.put("timestamp", time);
        values.put("column_json_bundle", bundle.toString());
        return DatabaseHelper.insert(context, getTableName(), values);
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource syncSource) {
        JSONObject finalObj = null;
        try {
            finalObj = new JSONObject(cursor.getString(cursor.getColumnIndex("column_json_bundle")));
            if (syncSource != null) {
                finalObj.put("syncSource", syncSource);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return finalObj;
    }
}
