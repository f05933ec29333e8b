/*
 * Lazily created singleton handler for the location logging table at HIGH priority. Each row holds
 * one JSON document in location_json_data, and toJson parses it for the base queryRecords.
 */
package com.lorvivel.android.database;

import android.database.Cursor;

import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationsLoggingTableHandler extends BaseTableHandler {

    public static LocationsLoggingTableHandler instance = null;

    public enum LocationSource {
        continuous,
        onDemand,
        otherApps,
        none
    }

    public static LocationsLoggingTableHandler getInstance() {
        if (instance == null) {
            instance = new LocationsLoggingTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "location_loging";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource source) {
        JSONObject jsonObject = null;
        // Returns null for a null or empty cursor, or when the stored text is not valid JSON;
        // otherwise it returns the parsed object, with syncSource added only when a source is
        // given.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                String locationData = cursor.getString(
                        cursor.getColumnIndex("location_json_data"));
                jsonObject = new JSONObject(locationData);
                if (source != null) jsonObject.put("syncSource", source);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
}
