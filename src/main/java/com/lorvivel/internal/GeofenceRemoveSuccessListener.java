/*
 * Logs a completed geofence removal at DEBUG through the logger of the GeofenceManager it was
 * built with.
 */
package com.lorvivel.internal;

import com.google.android.gms.tasks.OnSuccessListener;
import com.lorvivel.android.utils.Logger;

public class GeofenceRemoveSuccessListener implements OnSuccessListener {

    public final GeofenceManager geofenceManager;

    public GeofenceRemoveSuccessListener(GeofenceManager geofenceManager) {
        super();
        this.geofenceManager = geofenceManager;
    }

    /**
     * The result object is not inspected; only the success itself is logged.
     */
    @Override
    public void onSuccess(Object result) {
        this.geofenceManager.logger.log(Logger.Level.DEBUG, Logger.Category.GEOFENCE, Logger.Type.LOCATION, "NewGeofenceManager", "removeGeofence()", "onSuccess");
    }
}
