package com.lorvivel.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON form of discovered networks for the channels upload. Keys are the table's column names.
 */
public class JsonConverter {

    public static JSONObject toJson(DiscoveredNetworkEntry entry) throws JSONException {
        DiscoveredNetwork network = entry.network;
        JSONObject json = new JSONObject();
        json.put("nuid", network.nuid);
        json.put("timestamp", network.timestamp);
        json.put("gateway_ip", network.gatewayIp);
        json.put("ip_address", network.ipAddress);
        json.put("gateway_mac", network.gatewayMac);
        json.put("dns_ip", network.dnsIp);
        JSONArray devices = new JSONArray();
        if (entry.devices != null) {
            for (DiscoveredDevice device : entry.devices) {
                devices.put(toJson(device));
            }
        }
        json.put("devices", devices);
        return json;
    }

    public static JSONObject toJson(DiscoveredDevice device) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("nuid", device.nuid);
        json.put("timestamp", device.timestamp);
        json.put("gateway_ip", device.gatewayIp);
        json.put("gateway_mac", device.gatewayMac);
        json.put("dns_ip", device.dnsIp);
        return json;
    }
}
