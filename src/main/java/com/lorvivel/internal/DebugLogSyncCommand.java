/*
 * Command that syncs only the DEBUG_LOGS sync type through SyncManager, passing the command's
 * forceSync flag and sync source. It needs a network, may run alongside other commands and is
 * never retried. It writes no extra JSON fields.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugLogSyncCommand extends AbstractCommand {
    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void writeExtras(JSONObject jSONObject) throws JSONException {
    }

    public DebugLogSyncCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public void execute() {
        SyncManager.getInstance().startSync(this.appContext.getApplicationContext(), this.forceSync, this.syncSource, new SyncType[]{SyncType.DEBUG_LOGS});
    }

    /**
     * A command rebuilt from stored JSON is tagged RetryAfterNetworkConnection. The Intent
     * constructor leaves the inherited syncSource unchanged.
     */
    public DebugLogSyncCommand(Context context, JSONObject jSONObject) {
        super(context, jSONObject);
        this.syncSource = SyncSource.RetryAfterNetworkConnection;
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
