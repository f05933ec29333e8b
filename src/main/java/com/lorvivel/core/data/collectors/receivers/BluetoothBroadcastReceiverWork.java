/*
 * Stores one Bluetooth connection event in a WorkManager worker. It reads the six fields that
 * BluetoothBroadcastReceiver put into its input data. It inserts a row with the class and type
 * codes converted to names. For ACL_CONNECTED events, it adds the device address to the stored set
 * of known devices once. Any failure is logged, and the work still reports success.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.android.database.BluetoothConnectedTableHandler;
import com.lorvivel.android.utils.DeviceClassNames;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.SecurePreferences;

public class BluetoothBroadcastReceiverWork extends Worker {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Taken from the parameters in the constructor, so doWork and its error path read the same
     * data.
     */
    public Data inputData;

    public BluetoothBroadcastReceiverWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        inputData = workerParams.getInputData();
    }

    @Override
    public Result doWork() {
        try {
            String eventName = inputData.getString("eventName");
            String deviceName = inputData.getString("name");
            String deviceMac = inputData.getString("mac");
            String deviceUuid = inputData.getString("uuids");
            // -1 is the fallback for an absent key, the same value scheduleWork writes when class
            // or type was missing.
            int deviceClazz = inputData.getInt("device", -1);
            int deviceType = inputData.getInt("type", -1);

            BluetoothConnectedTableHandler.getInstance().insertConnectedDevice(getApplicationContext(), eventName, deviceName, deviceMac, deviceUuid,
                    DeviceClassNames.getDeviceClassName(deviceClazz), DeviceClassNames.getDeviceTypeName(deviceType));
            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BluetoothBroadcastReceiverWork", "storeEvent", eventName + " " + deviceName);
            // A missing eventName makes this call throw, which the Throwable catch below logs.
            if(eventName.equals("ACL_CONNECTED")){
                // The contains check keeps an address from being added twice.
                if(!SecurePreferences.getInstance(getApplicationContext()).getBluetoothDevices().contains(deviceMac)) {
                    SecurePreferences.getInstance(getApplicationContext()).addBluetoothDevice(deviceMac);
                }
            }
        } catch (Throwable e) {
            Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "BluetoothBroadcastReceiverWork", "storeEvent",
                    inputData.getString("eventName") + " " + inputData.getString("name"));
        }
        // Success is returned on every path, including after an exception, so WorkManager does not
        // retry this event.
        return Result.success();
    }
}
