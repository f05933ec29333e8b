/*
 * Records the last connected Bluetooth device and the time it was saved in the "cache"
 * preferences. A null device is stored as the text NULLENTRY, so the key always holds a string.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

public class BluetoothCache {

    public static BluetoothCache instance;
    public SharedPreferences prefs;

    public BluetoothCache(Context context) {

        prefs = context.getSharedPreferences("cache", Context.MODE_PRIVATE);

    }

    /**
     * Synchronized, so the name and its timestamp are written as one pair. commit writes
     * synchronously on the calling thread.
     */
    public synchronized void saveConnectedDevice(Context context, String device) {

        //noinspection ConstantConditions
        prefs.edit()
                .putString("connected_bluetooth_device", device == null ? "NULLENTRY" : device)
                .putLong("connected_bluetooth_device_timestamp", LorvivelTimeStampUtil.getInstance().getTime(context))
                .commit();
    }

}
