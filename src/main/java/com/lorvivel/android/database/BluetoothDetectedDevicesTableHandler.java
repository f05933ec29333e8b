/*
 * Builds ContentValues for Bluetooth devices found in scans and serializes rows of the
 * bluetooth_detected_devices table. createRecord only prepares a row and does not insert it.
 * toJson renames columns into JSON keys and turns the numeric type into a name via
 * DeviceClassNames. eraseOlderThan ages rows out using the seconds timestamp.
 */
package com.lorvivel.android.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.android.utils.DeviceClassNames;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDetectedDevicesTableHandler extends BaseTableHandler {

    public static BluetoothDetectedDevicesTableHandler instance;

    public static BluetoothDetectedDevicesTableHandler getInstance() {
        if (instance == null) {
            instance = new BluetoothDetectedDevicesTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "bluetooth_detected_devices";
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
        Priority priority = Priority.MEDIUM;
        if (priority != Priority.HIGH_NEVER_ERASE) {
            DatabaseHelper.delete(context, getTableName(), "timestamp <= strftime('%s', 'now', '-" + days + " day') ", null);
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }

    /**
     * Returns the values for the caller to insert. timeStamp is expected in milliseconds and is
     * stored divided by 1000.
     */
    public final ContentValues createRecord(Context context, long timeStamp, int rssi, BluetoothDevice bluetoothDevice, String timeZone) {
        // getName(), getAddress() and getBondState() may throw a SecurityException without Bluetooth permission

        int type;
        String name = "UNKNOWN";
        String address = "UNKNOWN";
        int bondState = BluetoothDevice.BOND_NONE;
        // Read outside the try, so a SecurityException thrown here propagates to the caller.
        type = bluetoothDevice.getType();
        try {
            // The calls run in order, so if getName throws, the address and bond state keep their
            // defaults too; if only getAddress throws, the fetched name is kept.
            name = bluetoothDevice.getName();
            // A null or empty name is stored as "UNKNOWN".
            if (TextUtils.isEmpty(name)) {
                name = "UNKNOWN";
            }

            address = bluetoothDevice.getAddress();
            bondState = bluetoothDevice.getBondState();
        } catch (SecurityException e) {
            Logger.logException(Logger.getInstance(context).context, Logger.Level.ERROR, Logger.Category.DATABASE, BluetoothDetectedDevicesTableHandler.class.getSimpleName(), "buildContentValues()", e);
        }

        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("name", name);
        // The key "adress" is the column name that toJson reads back, so the two must match.
        values.put("adress", address);
        values.put("timestamp", timeStamp / 1000);
        values.put("rssi", rssi);
        values.put("timezone", timeZone);

        // BOND_BONDED maps to "bonded" and BOND_BONDING to "bonding"; every other state, including
        // the BOND_NONE default, maps to "none".
        String bondingState = "none";
        if (bondState == BluetoothDevice.BOND_BONDED) {
            bondingState = "bonded";
        } else if (bondState == BluetoothDevice.BOND_BONDING) {
            bondingState = "bonding";
        }
        values.put("column_bond_state", bondingState);

        return values;
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource syncSource) {

        JSONObject finalObj = new JSONObject();
        try {
            finalObj.put("device_name", cursor.getString(cursor.getColumnIndex("name")));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            // Stored as the device type int and emitted as its name.
            finalObj.put("type", DeviceClassNames.getDeviceTypeName(type));
            finalObj.put("address", cursor.getString(cursor.getColumnIndex("adress")));
            finalObj.put("rssi", cursor.getInt(cursor.getColumnIndex("rssi")));
            finalObj.put("bond_state", cursor.getString(cursor.getColumnIndex("column_bond_state")));
            // Emitted as stored, in seconds.
            finalObj.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalObj;
    }
}
