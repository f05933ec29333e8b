/*
 * Holds a snapshot of device state and converts it to and from a flat JSON string with one key per
 * field. fromJson is lenient: every key except bluetoothWasOn has a default that matches the field
 * initializers. Any failure, including empty input, yields a fresh default snapshot.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of the device state taken on a trigger.
 */
public class TriggerSnapshot {
    public boolean bluetoothWasOn = true;
    public boolean batteryWasOK = true;
    public boolean airPlaneWasOn = false;
    public boolean wifiEnabled = true;
    public boolean screenWasOn = false;
    public String providersString = "";
    public boolean isCharging;

    public String lastKnownWifiSSID = "";
    public String lastKnownWifiBSSID = "";
    /**
     * -1 when no reading is known; fromJson uses the same default.
     */
    public int lastKnownWifiRssi = -1;
    /**
     * 0 unless set; fromJson also uses 0 when the key is missing.
     */
    public long triggerTimeStamp;

    public TriggerSnapshot() {
    }

    public TriggerSnapshot(boolean bluetoothWasOn, boolean batteryWasOK, boolean airPlaneWasOn, boolean wifiEnabled, boolean screenWasOn, String providersString, boolean isCharging,
                    String lastKnownWifiSSID, String lastKnownWifiBSSID, int lastKnownWifiRssi, long triggerTimeStamp) {

        this.bluetoothWasOn = bluetoothWasOn;
        this.batteryWasOK = batteryWasOK;
        this.airPlaneWasOn = airPlaneWasOn;
        this.wifiEnabled = wifiEnabled;
        this.screenWasOn = screenWasOn;
        this.providersString = providersString;
        this.isCharging = isCharging;
        this.lastKnownWifiSSID = lastKnownWifiSSID;
        this.lastKnownWifiBSSID = lastKnownWifiBSSID;
        this.lastKnownWifiRssi = lastKnownWifiRssi;
        this.triggerTimeStamp = triggerTimeStamp;
    }

    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("bluetoothWasOn", this.bluetoothWasOn);
            obj.put("batteryWasOK", this.batteryWasOK);
            obj.put("airPlaneWasOn", this.airPlaneWasOn);
            obj.put("wifiEnabled", this.wifiEnabled);
            obj.put("screenWasOn", this.screenWasOn);
            obj.put("providersString", this.providersString);
            obj.put("isCharging", this.isCharging);
            obj.put("lastKnownWifiSSID", this.lastKnownWifiSSID);
            obj.put("lastKnownWifiBSSID", this.lastKnownWifiBSSID);
            obj.put("lastKnownWifiRssi", this.lastKnownWifiRssi);
            obj.put("triggerTimeStamp", this.triggerTimeStamp);

            // These key names are the ones fromJson reads back, so renaming one side breaks the
            // round trip.
            return obj.toString();
        } catch (JSONException e) {
            // On a JSONException, the keys written so far are still returned.
            e.printStackTrace();
            return obj.toString();
        }
    }

    public static TriggerSnapshot fromJson(String jsonStr) {
        // Null or empty input gives the defaults instead of a parse error.
        if (TextUtils.isEmpty(jsonStr)) {
            return new TriggerSnapshot();
        }
        try {
            JSONObject obj = new JSONObject(jsonStr);
            // getBoolean makes bluetoothWasOn mandatory: without it the whole string falls back to
            // defaults, even if the other keys are present.
            TriggerSnapshot snapshot = new TriggerSnapshot(
                  obj.getBoolean("bluetoothWasOn"),
                  obj.optBoolean("batteryWasOK", true),
                  obj.optBoolean("airPlaneWasOn", false),
                  obj.optBoolean("wifiEnabled", true),
                  obj.optBoolean("screenWasOn", false),
                  obj.optString("providersString", ""),
                  obj.optBoolean("isCharging", false),
                  obj.optString("lastKnownWifiSSID", ""),
                  obj.optString("lastKnownWifiBSSID", ""),
                  obj.optInt("lastKnownWifiRssi", -1),
                  obj.optLong("triggerTimeStamp", 0l));

            return snapshot;
        } catch (JSONException e) {
            e.printStackTrace();
            return new TriggerSnapshot();
        }
    }
}
