/*
 * Serializes geofence crossing rows from the geofencing table into JSON. Every column is read from
 * the cursor first, then each key is put in its own try, so a failure on one key does not drop the
 * others. The handler has no getInstance; its shared instance lives in SingletonHolder. Erasing is
 * left to BaseTableHandler.
 */
package com.lorvivel.android.database;

import android.database.Cursor;

import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingTableHandler extends BaseTableHandler {

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public String getTableName() {
        return "geofencing";
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource syncSource) {
        JSONObject finalObj = new JSONObject();

        // These reads sit outside any try, so a missing column or a cursor error propagates to the
        // caller.
        String relatedNodeId = cursor.getString(cursor.getColumnIndex("related_node_id"));
        // Kept as the stored int, not converted to a boolean.
        int isEntrance = cursor.getInt(cursor.getColumnIndex("is_entrance"));
        double userLocationLat = cursor.getDouble(cursor.getColumnIndex("user_location_lat"));
        double userLocationLon = cursor.getDouble(cursor.getColumnIndex("user_location_lon"));
        double userDistanceFromCenter = cursor.getDouble(cursor.getColumnIndex("user_distance_from_center"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

        try {
            finalObj.put("related_node_id", relatedNodeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // org.json rejects NaN and infinite doubles with a JSONException, which only skips
            // this key.
            finalObj.put("user_location_lat", userLocationLat);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            finalObj.put("user_location_lon", userLocationLon);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            finalObj.put("is_entrance", isEntrance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            finalObj.put("user_distance_from_center", userDistanceFromCenter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            finalObj.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (syncSource != null) {
            try {
                // Added only when a sync source is given.
                finalObj.put("syncSource", syncSource);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return finalObj;
    }

    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, which the JVM does once, under its own
         * class-initialization lock.
         */
        public static final GeofencingTableHandler INSTANCE = new GeofencingTableHandler();
    }


}
