/*
 * Shared base for data collectors built on GoogleApiClient. The constructor starts a SystemMonitor
 * for data collection and calls initClient; start connects, and each connection callback reports
 * to the monitor before handing control to the subclass. onConnected goes to onClientReconnected
 * when hasPendingAction was set and to onClientConnected otherwise. Suspensions, and failures
 * caused by a timeout or an interruption, trigger a reconnect.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;

/**
 * Base class for all managers which uses Google API Client for collecting data
 */

public abstract class GoogleApiConnectionManager extends AbstractScanCommand
        implements ResultCallback<Status>, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public Context context;
    public GoogleApiClient apiClient;
    public Logger logger;
    /**
     * Set by subclasses so that the next onConnected goes to onClientReconnected; it is cleared
     * before that call.
     */
    public boolean hasPendingAction;
    public SystemMonitor monitor;

    public GoogleApiConnectionManager(Context context) {
        this.context = context.getApplicationContext();
        logger = Logger.getInstance(this.context);
        monitor = new SystemMonitor();
        monitor.start(context, MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.GOOGLE_API_CLIENT);
        // Runs inside this constructor, before a subclass's field initializers have run; the
        // subclass implementation must create apiClient before start is called.
        initClient();
    }

    public abstract void initClient();

    @Override
    public boolean start() {
        // Connecting is asynchronous: true only means the attempt has begun, and the outcome
        // arrives through the callbacks.
        apiClient.connect();
        return true;
    }

    @Override
    public void onConnected(Bundle bundle) {
        monitor.succeed(context, SystemMonitor.Info.CONNECT);
        if (hasPendingAction) {
            hasPendingAction = false;
            onClientReconnected();
            return;
        } else
            onClientConnected();
    }

    public abstract void onClientConnected();

    public abstract void onClientReconnected();

    @Override
    public void onConnectionSuspended(int i) {
        monitor.fail(context, "Client is temporarily in a disconnected state", i, SystemMonitor.Info.CONNECT);
        apiClient.reconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures are recorded; only a timed out or interrupted attempt is reconnected straight
        // away.
        monitor.fail(context, connectionResult.getErrorMessage(), connectionResult
                .getErrorCode(), SystemMonitor.Info.CONNECT);
        if (connectionResult.getErrorCode() == ConnectionResult.TIMEOUT
                || connectionResult.getErrorCode() == ConnectionResult.INTERRUPTED)
            apiClient.reconnect();
    }
}
