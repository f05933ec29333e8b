/*
 * Records Bluetooth connection events in the bluetooth_connected table and turns stored rows back
 * into JSON. insertConnectedDevice first checks the remote configuration held in
 * SecurePreferences. It then builds a row stamped in seconds and, through isNewBluetoothDevice,
 * marks whether the MAC is absent from the stored device list. eraseOlderThan removes rows by that
 * seconds timestamp, and toJson reads the same columns back, parsing uuids as a JSON array. One
 * shared handler is created lazily by getInstance.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.SecurePreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothConnectedTableHandler extends BaseTableHandler {

    public static BluetoothConnectedTableHandler instance;
    public final String logTag = "f";

    public BluetoothConnectedTableHandler() {
    }

    public static BluetoothConnectedTableHandler getInstance() {
        if (instance == null) {
            instance = new BluetoothConnectedTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "bluetooth_connected";
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
        Priority priority = Priority.HIGH;
        if (priority != Priority.HIGH_NEVER_ERASE) {
            // strftime('%s', ...) yields Unix seconds, which matches the timestamp column written
            // as milliseconds / 1000; with days = 7 it deletes rows stamped at or before now minus
            // 604800 seconds. Because the local priority is HIGH, the delete always runs.
            DatabaseHelper.delete(context, getTableName(), "timestamp <= strftime('%s', 'now', '-" + days + " day') ", null);
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    public void insertConnectedDevice(Context mContext, String action, String name,
                                      String mac, String uuids, String device, String type) {

        String config = SecurePreferences.getInstance(mContext).getRemoteConfiguration();
        // "btsConnected" is the collector key looked up in the remote configuration; when it is
        // blacklisted nothing is written and only a debug log is emitted.
        boolean insertToDb = new RemoteConfig(config, mContext).isNotInCollectorsBlackList("btsConnected");
        if (insertToDb) {
            // A null or empty action writes nothing and logs nothing.
            if (!TextUtils.isEmpty(action)) {
                ContentValues values = new ContentValues();
                // Divided by 1000 so the stored timestamp is in seconds, the unit eraseOlderThan
                // compares against.
                long timestamp = LorvivelTimeStampUtil.getInstance().getTime(mContext) / 1000;
                values.put("timestamp", timestamp);
                values.put("event_type", action);

                // Each optional column is set only when non-empty, so an empty string leaves the
                // column unset rather than storing "".
                if (!TextUtils.isEmpty(name)) {
                    values.put("name", name);
                }

                if (!TextUtils.isEmpty(mac)) {
                    values.put("mac", mac);
                    // Checked only when a MAC is given; without one, new_connected_device is not
                    // written.
                    boolean newBluetoothDevice = isNewBluetoothDevice(mContext, mac);
                    // The boolean is stored as 1 or 0, which toJson reads back with == 1.
                    values.put("new_connected_device", newBluetoothDevice);
                }

                if (!TextUtils.isEmpty(uuids)) {
                    values.put("uuids", uuids.toString());
                }

                if (!TextUtils.isEmpty(device)) {
                    values.put("device", device);
                }

                if (!TextUtils.isEmpty(type)) {
                    values.put("type", type);
                }

                DatabaseHelper.insert(mContext, getTableName(), values);
            }
        } else {
            Logger.log(mContext.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                    logTag, "insert()", "Doesn't write data to " + getTableName() + " table exist in collector black list");
        }

    }

    /**
     * Returns true only when the stored device list exists and does not contain mac as a
     * substring; a null list or any thrown error gives false. The list is only read here, never
     * updated.
     */
    private boolean isNewBluetoothDevice(Context context, String mac) {
        boolean result = false;
        try {
            String connectedDevices = SecurePreferences.getInstance(context).getBluetoothDevices();
            if (connectedDevices != null) {
                if (!connectedDevices.contains(mac)) {
                    result = true;
                }
            }
        } catch (Throwable e) {
            Logger.logException(context, Logger.Level.DEBUG, Logger.Category.UTILS, "BluetoothUtils", "isNewBluetoothNetwork", e);
        }
        return result;
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource syncSource) {
        JSONObject finalObj = new JSONObject();

        try {
            // Read with getInt, so the seconds value must fit in an int.
            finalObj.put("timestamp", cursor.getInt(cursor.getColumnIndex("timestamp")));
            finalObj.put("event_type", cursor.getString(cursor.getColumnIndex("event_type")));
            finalObj.put("name", cursor.getString(cursor.getColumnIndex("name")));
            finalObj.put("mac", cursor.getString(cursor.getColumnIndex("mac")));

            String uuids = cursor.getString(cursor.getColumnIndex("uuids"));
            // Parsed as a JSON array; if the stored text is not valid array JSON, the catch below
            // stops reading, and device, type and new_connected_device are left out.
            if (uuids != null) {
                finalObj.put("uuids", new JSONArray(uuids));
            }

            finalObj.put("device", cursor.getString(cursor.getColumnIndex("device")));
            finalObj.put("type", cursor.getString(cursor.getColumnIndex("type")));
            // A stored 1 becomes true; any other value becomes false.
            finalObj.put("new_connected_device", cursor.getInt(cursor.getColumnIndex("new_connected_device")) == 1);
        } catch (Throwable e) {
            // return whatever fields were read so far
        }

        return finalObj;
    }
}
