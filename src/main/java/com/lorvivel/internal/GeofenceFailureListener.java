/*
 * Logs a failed geofence task's exception message at error level through the owning manager's
 * logger; it takes no other action.
 */
package com.lorvivel.internal;

import com.google.android.gms.tasks.OnFailureListener;
import com.lorvivel.android.utils.Logger;

public class GeofenceFailureListener implements OnFailureListener {
    public final GeofenceManager manager;

    public GeofenceFailureListener(GeofenceManager mgr) {
        this.manager = mgr;
    }

    @Override
    public void onFailure(Exception e) {
        manager.logger.log(Logger.Level.ERROR, Logger.Category.GEOFENCE, Logger.Type.LOCATION, "NewGeofenceManager",
                "onFailure()", e.getMessage());
    }
}
