/*
 * Logs a failed geofence removal at ERROR through the logger of the GeofenceManager it was built
 * with.
 */
package com.lorvivel.internal;

import com.google.android.gms.tasks.OnFailureListener;
import com.lorvivel.android.utils.Logger;

public class GeofenceRemoveFailureListener implements OnFailureListener {

    public final GeofenceManager geofenceManager;

    public GeofenceRemoveFailureListener(GeofenceManager geofenceManager) {
        super();
        this.geofenceManager = geofenceManager;
    }

    /**
     * A null exception message shows up as "onFailure: null".
     */
    @Override
    public void onFailure(Exception e) {
        this.geofenceManager.logger.log(Logger.Level.ERROR, Logger.Category.GEOFENCE, Logger.Type.LOCATION, "NewGeofenceManager", "removeGeofence()", "onFailure: " + e.getMessage());
    }
}
