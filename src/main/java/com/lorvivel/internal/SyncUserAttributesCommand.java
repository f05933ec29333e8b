/*
 * A command started from an intent takes its sync source from that intent. One restored from JSON
 * always uses RetryAfterNetworkConnection. execute starts the sync on the application context with
 * the inherited forceSync flag and a one-element SyncType array. It needs network, runs
 * non-exclusively and is not retried.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a LORVIVEL_USER_ATTRS sync through SyncManager. The command carries no extras of its own.
 */
public class SyncUserAttributesCommand extends ServiceCommand {

    public SyncUserAttributesCommand(Context context, Intent intent) {
        super(context, intent);
        syncSource = DeviceUtils.getSyncSource(intent);
    }

    public SyncUserAttributesCommand(Context context, JSONObject jsonObject) {
        super(context, jsonObject);
        // The JSON form stores no source, so restored commands are all marked as post-connection
        // retries.
        syncSource = SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void writeExtras(JSONObject dataJson) throws JSONException {

    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public void execute() {
        SyncManager.getInstance().startSync(appContext.getApplicationContext(),
                forceSync, syncSource, new SyncType[]{SyncType.LORVIVEL_USER_ATTRS});
    }


    @Override
    public void onPrepare() {

    }

}
