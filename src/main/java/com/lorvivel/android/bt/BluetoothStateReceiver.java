/*
 * Keeps the cached connected Bluetooth device in step with system broadcasts. An ACL connection
 * stores the device as its address and name. An ACL disconnection, or the adapter reaching
 * STATE_OFF, clears the cache; other adapter states and actions are ignored. Every path goes
 * through handleBluetoothDevice, which creates the shared BluetoothCache instance on first use.
 */
package com.lorvivel.android.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.BluetoothCache;

public class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any Throwable, such as a failure while reading the device extra or saving it, is logged
        // at debug level and dropped, so it never escapes onReceive.
        try {
            if(intent.getAction() != null &&
                    intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which matches no case and so
                // changes nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case (BluetoothAdapter.STATE_OFF):
                        handleBluetoothDevice(context, null);
                        break;
                }
            } else if(intent.getAction() != null &&
                    intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                handleBluetoothDevice(context, device);
            } else if(intent.getAction() != null &&
                    intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                handleBluetoothDevice(context, null);
            }
        } catch (Throwable throwable) {
            Logger.getInstance(context).log(Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.SENSOR, "BluetoothStateReceiver", "onReceive", throwable.getMessage());
        }
    }

    public static void handleBluetoothDevice(Context context, BluetoothDevice device) {
        if (device != null) {
            BluetoothCache cache;
            // Creating and reading the instance both happen under the class lock, so two calls
            // racing here create only one instance.
            synchronized (BluetoothCache.class) {
                if (BluetoothCache.instance == null) {
                    BluetoothCache.instance = new BluetoothCache(context.getApplicationContext());
                }
                cache = BluetoothCache.instance;
            }
            // The value is stored as address;name, so a device with no name gives a value ending
            // in ;null.
            cache.saveConnectedDevice(context, device.getAddress() + ";" + device.getName());
        } else {
            BluetoothCache cache;
            synchronized (BluetoothCache.class) {
                if (BluetoothCache.instance == null) {
                    BluetoothCache.instance = new BluetoothCache(context.getApplicationContext());
                }
                cache = BluetoothCache.instance;
            }
            cache.saveConnectedDevice(context, null);
        }
    }
}
