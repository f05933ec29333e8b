/*
 * Logs a debug entry through the geofence manager's logger when a Play services task succeeds;
 * nothing else changes.
 */
package com.lorvivel.internal;

import com.google.android.gms.tasks.OnSuccessListener;
import com.lorvivel.android.utils.Logger;

public class GeofenceSuccessListener implements OnSuccessListener<Void> {
    public final GeofenceManager manager;

    public GeofenceSuccessListener(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Void aVoid) {
        manager.logger.log(Logger.Level.DEBUG, Logger.Category.GEOFENCE,
              Logger.Type.LOCATION, "NewGeofenceManager",
              "onSuccess()", "onSuccess");
    }
}
