/*
 * Ages out and serializes rows of the device_idle table, each holding a seconds timestamp and an
 * idle flag. toJson turns the stored int into a boolean and tags the object with the sync source
 * when one is given. One shared handler is created lazily by getInstance.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdleTableHandler extends BaseTableHandler {

    public static DeviceIdleTableHandler instance;
    public final String logTag = "j";

    public DeviceIdleTableHandler() {
    }

    public static DeviceIdleTableHandler getInstance() {
        if (instance == null) {
            instance = new DeviceIdleTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "device_idle";
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
        Priority priority = Priority.MEDIUM;
        if (priority != Priority.HIGH_NEVER_ERASE) {
            // With days = 1 this deletes rows stamped at or before now minus 86400 seconds.
            DatabaseHelper.delete(context, getTableName(), "timestamp <= strftime('%s', 'now', '-" + days + " day') ", null);
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource syncSource) {
        JSONObject finalObj = new JSONObject();

        try {
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            finalObj.put("timestamp", timestamp);

            // Any non-zero value means idle; 0 means not idle.
            boolean deviceIsIdle = (cursor.getInt(cursor.getColumnIndex("device_idle_mode")) != 0);
            finalObj.put("device_idle_mode", deviceIsIdle);

            // Without a sync source, the key is left out.
            if (syncSource != null) {
                finalObj.put("syncSource", syncSource);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalObj;
    }
}
