package com.lorvivel.gms;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lorvivel.android.database.GeofencingTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.List;

/**
 * Receives the geofence transitions of GeofenceManager's PendingIntent (extra "id" names the
 * manager). Each triggering geofence is stored in the geofencing table; leaving a geofence or
 * dwelling in it also requests a sync, as GeofenceIntentService does.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Events that cannot be parsed or that carry an error are dropped.
        if (event == null || event.hasError()) {
            return;
        }
        int transition = event.getGeofenceTransition();
        Location location = event.getTriggeringLocation();
        List<Geofence> geofences = event.getTriggeringGeofences();
        if (geofences != null) {
            for (Geofence geofence : geofences) {
                ContentValues values = new ContentValues();
                values.put("timestamp", LorvivelTimeStampUtil.getInstance().getTime(appContext));
                values.put("is_entrance", transition == Geofence.GEOFENCE_TRANSITION_ENTER ? 1 : 0);
                values.put("related_node_id", geofence.getRequestId());
                if (location != null) {
                    values.put("user_location_lat", location.getLatitude());
                    values.put("user_location_lon", location.getLongitude());
                    values.put("accuracy", location.getAccuracy());
                    float[] distance = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            geofence.getLatitude(), geofence.getLongitude(), distance);
                    values.put("user_distance_from_center", distance[0]);
                }
                DatabaseHelper.insert(appContext, GeofencingTableHandler.SingletonHolder.INSTANCE.getTableName(), values);
            }
        }
        Logger.log(appContext, Logger.Level.DEBUG, Logger.Category.GEOFENCE, Logger.Type.LOCATION, "GeofenceBroadcastReceiver",
                "onReceive()", "transition " + transition + " of " + intent.getStringExtra("id"));
        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            DataCollectionUtils.syncWithServerIfNecessary(appContext, false, SyncSource.GeofenceEvent, null);
        }
    }
}
