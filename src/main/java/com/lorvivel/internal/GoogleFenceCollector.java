/*
 * Tracks a fence data-collection run with a SystemMonitor record opened in the constructor.
 * onResult closes that record, as success with COMPLETE or as failure with the status message and
 * code. start and stop only log, apart from start invoking the superclass start. The connection
 * callbacks let GoogleApiConnectionManager handle the event first and then log it at GEOFENCE
 * level. The client hooks initClient, onClientConnected and onClientReconnected are empty, so
 * connecting adds no behaviour here.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;

public class GoogleFenceCollector extends GoogleApiConnectionManager {

    public SystemMonitor fenceMonitor;
    public FenceRule[] fences;

    public GoogleFenceCollector(Context context) {
        super(context);
        fenceMonitor = new SystemMonitor();
        fenceMonitor.start(context, MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.FENCE);
        // The array starts empty, so onResult's fences branch is skipped unless another assignment
        // fills it.
        fences = EmptyArrays.empty();
    }

    @Override
    public boolean start() {
        // The superclass result is ignored, so start always returns true.
        super.start();

        logger.log(Logger.Level.DEBUG, Logger.Category.GEOFENCE, Logger.Type.DEFAULT, "GoogleFenceCollector", "start()", "Data Collector Started");
        return true;
    }

    @Override
    public void stop() {
        logger.log(Logger.Level.DEBUG, Logger.Category.GEOFENCE, Logger.Type.DEFAULT, "GoogleFenceCollector", "stop()", "Data Collector has stopped");
    }

    @Override
    public void initClient() {

    }

    @Override
    public void onClientConnected() {

    }

    @Override
    public void onClientReconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The superclass handles the failure before the message is logged.
        super.onConnectionFailed(connectionResult);
        logger.log(Logger.Level.WARNING, Logger.Category.GEOFENCE, Logger.Type.CALLBACK, "GoogleFenceCollector", "onConnectionFailed()", connectionResult.getErrorMessage());
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The suspension code is passed on unchanged and then logged as "code:s " followed by the
        // number.
        super.onConnectionSuspended(i);
        logger.log(Logger.Level.DEBUG, Logger.Category.GEOFENCE, Logger.Type.CALLBACK, "GoogleFenceCollector", "onConnectionSuspended()", "code:s " + i);
    }

    @Override
    public void onResult(Status result) {
        Status status = (Status) result;
        if (!status.isSuccess()) {
            if (fences.length > 0) {
                FenceRule fenceRule = fences[0];
                throw null;
            }
            logger.log(Logger.Level.WARNING, Logger.Category.GEOFENCE, Logger.Type.CALLBACK, "GoogleFenceCollector", "onResult()", status.getStatusMessage());
            // Passes the raw status code into the monitor's failure record, with Info NONE rather
            // than COMPLETE.
            fenceMonitor.fail(context, status.getStatusMessage(), status.getStatusCode(), SystemMonitor.Info.NONE);
        } else {
            fenceMonitor.succeed(context, SystemMonitor.Info.COMPLETE);
        }
    }
}
