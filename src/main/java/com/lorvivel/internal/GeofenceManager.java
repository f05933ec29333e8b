/*
 * Holds a geofencing client, an id and a list of geofences. It builds, once per instance, the
 * broadcast PendingIntent that geofence events are delivered through.
 */
package com.lorvivel.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.gms.GeofenceBroadcastReceiver;

import java.util.ArrayList;

public class GeofenceManager {
    public String id;
    public ArrayList<Geofence> geofences = new ArrayList<>();
    public Logger logger;
    public GeofencingClient geofencingClient;
    public PendingIntent pendingIntent;

    public GeofenceManager(Context context, String id) {
        geofencingClient = LocationServices.getGeofencingClient(context);
        this.logger = Logger.getInstance(context);
        this.id=id;

    }

    /**
     * Built on the first call and reused afterwards. Request code 0 and FLAG_UPDATE_CURRENT make
     * every instance share one PendingIntent, whose id extra is replaced by the latest caller. API
     * 31 and above require an explicit mutability flag, and MUTABLE lets event data be filled in.
     */
    public final PendingIntent getGeofencePendingIntent(Context context) {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context.getApplicationContext(), GeofenceBroadcastReceiver.class);
        intent.putExtra("id", id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
}
