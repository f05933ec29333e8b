package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DiscoveredDeviceStore {

    /**
     * Inserts one row per record into lorvivel_discovered_devices. Fields map as id to nuid, payload
     * (the IP address) to gateway_ip, name (the MAC address) to gateway_mac and type to dns_ip.
     */
    public static boolean saveDiscoveredDevices(Context context, List<UploadRecord> uploadRecords) {
        List<ContentValues> mDeviceValues = new ArrayList<>(uploadRecords.size());
        for (UploadRecord record : uploadRecords) {
            ContentValues cv = new ContentValues();

            cv.put("nuid", record.id);
            cv.put("timestamp", Long.valueOf(record.timestamp));
            cv.put("gateway_ip", record.payload);
            cv.put("gateway_mac", record.name);
            cv.put("dns_ip", record.type);

            mDeviceValues.add(cv);
        }

        for (int i = 0, length = mDeviceValues.size(); i < length; i++) {
            ContentValues contentValues = mDeviceValues.get(i);
            if (contentValues != null) {
                DatabaseHelper.insert(context, "lorvivel_discovered_devices", contentValues);
            }
        }

        // Returns true whatever the inserts did; an empty list inserts nothing and still returns
        // true.
        return true;
    }
}
