/*
 * Keeps visible network devices as stored JSON text in visible_devices_in_network and ages them
 * out by their seconds timestamp. toJson parses the location_json_data column as a whole object
 * and adds the sync source. One shared handler is created lazily by getInstance.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class VisibleDevicesTableHandler extends BaseTableHandler {

    public static VisibleDevicesTableHandler instance;

    public VisibleDevicesTableHandler() {
    }

    public static VisibleDevicesTableHandler getInstance() {
        if (instance == null) {
            instance = new VisibleDevicesTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "visible_devices_in_network";
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
        Priority priority = Priority.LOW;
        if (priority != Priority.HIGH_NEVER_ERASE) {
            DatabaseHelper.delete(context, getTableName(), "timestamp <= strftime('%s', 'now', '-" + days + " day') ", null);
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }


    @Override
    public JSONObject toJson(Cursor cursor, SyncSource syncSource) {
        // Stays null if parsing fails, so toJson returns null for a row it cannot parse.
        JSONObject finalObj = null;

        try {
            finalObj = new JSONObject(cursor.getString(cursor.getColumnIndex("location_json_data")));
            // org.json removes the key when given null, so a null sync source leaves no syncSource
            // entry.
            finalObj.put("syncSource", syncSource);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalObj;
    }
}
