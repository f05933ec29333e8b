/*
 * Constructing the collector starts a SystemMonitor data-collection record of the AWARENESS type.
 * onFailure closes that record as a CONNECT failure with code 0 and the exception message. It then
 * raises error 2097153 through the inherited onError and logs the exception.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;

/**
 * start and stop are no-ops, so the only behaviour here is failure reporting.
 */
public class AwarenessCollector extends AbstractScanCommand implements OnFailureListener {

    public Context context;
    public SystemMonitor monitor;

    public AwarenessCollector(Context context) {
        this.context = context;
        monitor = new SystemMonitor();
        monitor.start(context, MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.AWARENESS);
    }

    @Override
    public boolean start() { return true; }

    @Override
    public void stop(){ }

    @Override
    public void onFailure(Exception e) {
        monitor.fail(context, e.getMessage(), 0, SystemMonitor.Info.CONNECT);
        // Gets the same message as the monitor call above, so both report the same text.
        onError(2097153, e.getMessage());
        Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATA, "AwarenessCollector",
                "onFailure()", e);
    }

}
