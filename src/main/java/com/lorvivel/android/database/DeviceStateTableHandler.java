/*
 * Stores named device state values with their source in the device_state table and serializes them
 * back. Callers build rows with the static buildContentValues, which stamps the current time in
 * seconds, then pass a list to insertAll. toJson renames state_name and state_value to camelCase
 * keys. eraseOlderThan ages rows out by the same seconds timestamp.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.DatabaseHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateTableHandler extends BaseTableHandler {

    public static DeviceStateTableHandler instance;

    public DeviceStateTableHandler() {
    }

    public static DeviceStateTableHandler getInstance() {
        if (instance == null) {
            instance = new DeviceStateTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "device_state";
    }

    @Override
    public String getIdColumn() {
        // Returns three comma-separated column names rather than a single id column.
        return "id, state_name, state_value";
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
        Priority priority = Priority.LOW;
        if (priority != Priority.HIGH_NEVER_ERASE) {
            // The timestamp is in seconds, as set by buildContentValues, so it compares directly
            // with strftime('%s').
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
        String propValue;

        try {
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            finalObj.put("timestamp", timestamp);

            propValue = cursor.getString(cursor.getColumnIndex("state_name"));
            finalObj.put("stateName", propValue);

            propValue = cursor.getString(cursor.getColumnIndex("state_value"));
            finalObj.put("stateValue", propValue);

            propValue = cursor.getString(cursor.getColumnIndex("source"));
            finalObj.put("source", propValue);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finalObj;
    }

    /**
     * Inserts each entry as its own row in list order and skips null entries; a list of three
     * values with one null gives two inserts.
     */
    public void insertAll(Context context, List<ContentValues> contentValuesList) {
        ContentValues contentValues;
        for (int i = 0, size = contentValuesList.size(); i < size; ++i) {
            contentValues = contentValuesList.get(i);
            if (contentValues != null) {
                DatabaseHelper.insert(context, getTableName(), contentValues);
            }
        }
    }

    /**
     * Does not insert; the row is written only once it is passed to insertAll. A null name, value
     * or source is stored as null.
     */
    public static ContentValues buildContentValues(Context context, String stateName, String stateValue, String source) {
        ContentValues contentValues = new ContentValues();
        // Milliseconds are divided by 1000; for example, 1500 ms becomes 1.
        long timestamp = LorvivelTimeStampUtil.getInstance().getTime(context) / 1000;
        contentValues.put("timestamp", timestamp);
        contentValues.put("state_name", stateName);
        contentValues.put("state_value", stateValue);
        contentValues.put("source", source);
        return contentValues;
    }
}
