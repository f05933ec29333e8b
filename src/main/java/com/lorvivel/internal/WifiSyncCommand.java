package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command 62: starts a WIFI sync (the visible access points) through SyncManager. It carries no
 * extras of its own.
 */
public class WifiSyncCommand extends AbstractCommand {

    public WifiSyncCommand(Context context, Intent intent) {
        super(context, intent);
        this.syncSource = DeviceUtils.getSyncSource(intent);
    }

    public WifiSyncCommand(Context context, JSONObject json) {
        super(context, json);
        // The sync source is not serialized, so a command restored from JSON is a retry.
        this.syncSource = SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void execute() {
        SyncManager.getInstance().startSync(this.appContext.getApplicationContext(), this.forceSync, this.syncSource,
                new SyncType[]{SyncType.WIFI});
    }

    @Override
    public void writeExtras(JSONObject json) throws JSONException {
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public boolean isExclusive() {
        return false;
    }
}
