/*
 * Receives geofencing events and requests a server sync when the transition is an exit or a dwell.
 * Enter transitions, events with an error and intents that carry no geofencing event are ignored.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.DataCollectionUtils;

public class GeofenceIntentService extends IntentService {
    public GeofenceIntentService(){
        super("GeofenceIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            return;
        }
        int geofenceTransition = event.getGeofenceTransition();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            // The null listener means no callback is given a request id.
            DataCollectionUtils.syncWithServerIfNecessary(this, false, SyncSource.GeofenceEvent, null);
        }
    }
}
