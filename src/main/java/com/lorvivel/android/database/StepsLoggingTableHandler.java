/*
 * Stores step-count samples in table_steps_logging and serializes them for sync. insertStepsLog
 * writes the timestamp as given, along with the count, the filtered count and the trigger. toJson
 * divides the timestamp by 1000 and leaves out the filtered count. Erasing uses BaseTableHandler's
 * default.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks logged steps with their trigger and filtering data
 */
public class StepsLoggingTableHandler extends BaseTableHandler {
    public static StepsLoggingTableHandler instance;

    public StepsLoggingTableHandler() {
    }

    public static StepsLoggingTableHandler getInstance() {
        if (null == instance) {
            instance = new StepsLoggingTableHandler();
        }
        return instance;
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource syncSource) {
        // Returns null if a JSONException occurs, so callers must handle a null result.
        try {
            JSONObject json = new JSONObject();
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            int stepsCount = cursor.getInt(cursor.getColumnIndex("steps_count"));
            String stepsTrigger = cursor.getString(cursor.getColumnIndex("steps_trigger"));
            // Divided by 1000, so a stored 5000 is emitted as 5.
            json.put("timestamp", timestamp / 1000);
            json.put("steps", stepsCount);
            json.put("trigger", stepsTrigger);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the timestamp unchanged, and toJson expects it in milliseconds. steps_filtering is
     * kept in the table but is not sent by toJson.
     */
    public void insertStepsLog(Context context, long timestamp, int stepsCount, int stepsFiltered, String stepsTrigger) {
        ContentValues values = new ContentValues();
        values.put("steps_count", stepsCount);
        values.put("timestamp", timestamp);
        values.put("steps_filtering", stepsFiltered);
        values.put("steps_trigger", stepsTrigger);
        DatabaseHelper.insert(context, getTableName(), values);
    }

    @Override
    public String getTableName() {
        return "table_steps_logging";
    }
}
