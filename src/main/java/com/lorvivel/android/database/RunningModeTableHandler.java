/*
 * Serializes rows of the running_mode table as running activity events and ages them out by
 * timestamp. Each JSON object carries a fixed activityType of "running", the stored mode as state,
 * the timestamp and, when given, the sync source. One shared handler is created lazily by
 * getInstance.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RunningModeTableHandler extends BaseTableHandler {

    public static RunningModeTableHandler instance;

    public RunningModeTableHandler() {
    }

    public static RunningModeTableHandler getInstance() {
        if (instance == null) {
            instance = new RunningModeTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "running_mode";
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
        Priority priority = Priority.LOW;
        if (priority != Priority.HIGH_NEVER_ERASE) {
            // Compares the stored timestamp as Unix seconds.
            DatabaseHelper.delete(context, getTableName(), "timestamp <= strftime('%s', 'now', '-" + days + " day') ", null);
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource syncSource) {
        JSONObject finalObj = new JSONObject();

        try
        {
            // The same for every row; only state and timestamp vary.
            finalObj.put("activityType", "running");
            String propValue = cursor.getString(cursor.getColumnIndex("mode"));
            finalObj.put("state", propValue);
            // Read as an int, so the stored seconds value must fit in an int.
            int timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
            finalObj.put("timestamp", timestamp);

            if (syncSource != null) {
                finalObj.put("syncSource", syncSource);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalObj;
    }
}
