package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores each received location in the location_loging table, which the channels sync uploads,
 * and asks for that sync at once when the location came with a sync source.
 */
public class LocationLogger {
    public final Context context;

    public LocationLogger(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Moves the fix time onto the SDK clock (the device clock corrected by the server offset). A
     * fix without a time gets the current time.
     */
    public void adjustTimestamp(LocationSnapshot location) {
        long now = LorvivelTimeStampUtil.getInstance().getTime(context);
        if (location.time <= 0) {
            location.time = now;
        } else {
            location.time += now - System.currentTimeMillis();
        }
    }

    /**
     * updateSource is a LocationsLoggingTableHandler.LocationSource ordinal and syncSourceOrdinal a
     * SyncSource ordinal, -1 when absent. orig_timestamp is the fix time and timestamp the time it
     * was logged, both in milliseconds.
     */
    public void logLocation(LocationSnapshot location, int updateSource, int syncSourceOrdinal, boolean forceSync) {
        LocationsLoggingTableHandler.LocationSource[] locationSources = LocationsLoggingTableHandler.LocationSource.values();
        LocationsLoggingTableHandler.LocationSource locationSource = updateSource >= 0 && updateSource < locationSources.length
                ? locationSources[updateSource] : LocationsLoggingTableHandler.LocationSource.none;
        long now = LorvivelTimeStampUtil.getInstance().getTime(context);

        JSONObject json = new JSONObject();
        try {
            json.put("lat", location.latitude);
            json.put("lon", location.longitude);
            json.put("accuracy", location.accuracy);
            json.put("altitude", location.altitude);
            json.put("bearing", location.bearing);
            json.put("speed", location.speed);
            json.put("provider", location.provider);
            json.put("timestamp", location.time / 1000);
            json.put("source", locationSource.name());
        } catch (JSONException e) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATA, "LocationLogger", "logLocation()", e);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("orig_timestamp", location.time);
        values.put("timestamp", now);
        values.put("location_json_data", json.toString());
        DatabaseHelper.insert(context, LocationsLoggingTableHandler.getInstance().getTableName(), values);
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "LocationLogger", "logLocation()",
                "location stored, source = " + locationSource.name());

        if (forceSync) {
            SyncSource[] syncSources = SyncSource.values();
            SyncSource syncSource = syncSourceOrdinal >= 0 && syncSourceOrdinal < syncSources.length
                    ? syncSources[syncSourceOrdinal] : SyncSource.LocationUpdate;
            DataCollectionUtils.syncWithServerIfNecessary(context, true, syncSource, null);
        }
    }
}
