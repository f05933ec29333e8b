/*
 * Handles Bluetooth ACL connect and disconnect broadcasts. BaseBroadcastReceiver calls handleExtra
 * for each extra. For the device extra, it copies name, address, class, UUIDs and type into
 * extras, then calls scheduleWork. scheduleWork turns these values into WorkManager input data for
 * a one-time BluetoothBroadcastReceiverWork task. Other non-empty extras are stored as in the base
 * class.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.work.Data;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.ScheduleJobManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class handle broadcasts of bluetooth actions.
 */
public class BluetoothBroadcastReceiver extends BaseBroadcastReceiver {

    @Override
    public String[] getActions() {
        return new String[]{BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED};
    }

    @Override
    public void handleExtra(Context context, String key, Object value) throws JSONException {
        if (BluetoothDevice.EXTRA_DEVICE.equalsIgnoreCase(key)) {
            // The cast assumes the EXTRA_DEVICE value is a BluetoothDevice, which the platform
            // supplies for these two actions.
            BluetoothDevice btDevice = (BluetoothDevice) value;
            if(btDevice != null) {
                try {
                    String deviceName = btDevice.getName();
                    String deviceMac = btDevice.getAddress();
                    // A null or empty name or address is stored as "UNKNOWN", so both fields
                    // always hold a non-empty string.
                    putExtra("name", TextUtils.isEmpty(deviceName) ? "UNKNOWN" : deviceName);
                    putExtra("mac", TextUtils.isEmpty(deviceMac) ? "UNKNOWN" : deviceMac);

                    BluetoothClass btClass = btDevice.getBluetoothClass();
                    if (btClass != null) {
                        // A missing class leaves "device" unset, and scheduleWork then reads its
                        // default of -1.
                        putExtra("device", btClass.getDeviceClass());
                    }
                    ParcelUuid[] parcelUuids = btDevice.getUuids();
                    JSONArray uuids = new JSONArray();
                    if (parcelUuids != null && parcelUuids.length > 0) {
                        for (ParcelUuid parcelUuid : parcelUuids) {
                            uuids.put(parcelUuid.getUuid().toString());
                        }
                    }

                    // UUIDs are stored as a JSON array string; a device reporting no UUIDs yields
                    // "[]".
                    putExtra("uuids", uuids.toString());
                    putExtra("type", btDevice.getType());

                    // Work is scheduled as soon as the device extra is processed. Only the six
                    // fields read in scheduleWork reach the worker, so other extras stay in this
                    // receiver.
                    scheduleWork(context);
                } catch (NullPointerException ne) {
                    Logger.logException(context, Logger.Level.ERROR, Logger.Category.RECEIVER, "BluetoothBroadcastReceiver",
                            "handleExtraBLE()", ne);
                }
            }
            else {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.DEFAULT,
                        "BluetoothBroadcastReceiver", "handleExtraBLE()", "BluetoothDevice extracted from Intent is null");
            }
        } else if (value != null && !"".equals(value.toString())) {
            putExtra(key, value);
        }
    }

    public final void scheduleWork(Context context) {
        // Nothing is scheduled while no extra has been stored.
        if (extras != null) {
            String deviceName = extras.optString("name");
            String deviceMac = extras.optString("mac");
            String deviceUuid = extras.optString("uuids");
            int deviceClazz = extras.optInt("device", -1);
            int deviceType = extras.optInt("type", -1);

            HashMap<String, Object> inputData = new HashMap<>();
            // The event name is the text after the action's last dot, e.g.
            // android.bluetooth.device.action.ACL_CONNECTED gives ACL_CONNECTED, the value the
            // worker checks for.
            inputData.put("eventName", action.substring(action.lastIndexOf('.') + 1));
            inputData.put("name", deviceName);
            inputData.put("mac", deviceMac);
            inputData.put("uuids", deviceUuid);
            inputData.put("device", deviceClazz);
            inputData.put("type", deviceType);
            Data data = new Data.Builder().putAll(inputData).build();

            ScheduleJobManager jobScheduler = ScheduleJobManager.getInstance(context);
            int defaultValue = BluetoothBroadcastReceiverWork.DEFAULT_VALUE;
            // A delay of 0 minutes requests that the worker run without waiting.
            jobScheduler.scheduleOneTimeTask("bluetoothReceiverWorkWorkTag", 0L, TimeUnit.MINUTES, BluetoothBroadcastReceiverWork.class, data);
        }
    }
}
