package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsSync extends ServiceCommand {
    public boolean requestedForceSync;

    public ChannelsSync(Context context, Intent intent) {
        super(context, intent);
        this.requestedForceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        this.syncSource = DeviceUtils.getSyncSource(intent);
        intent.getIntExtra("com.lorvivel.android.EXTRA_CHUNK_NUMBER", 1);
    }

    public ChannelsSync(Context context, JSONObject json) {
        super(context, json);
        this.requestedForceSync = json.optBoolean("forceSync", false);
        this.syncSource = SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void writeExtras(JSONObject json) throws JSONException {
        json.put("forceSync", this.requestedForceSync);
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void execute() {
        SyncManager syncManager = SyncManager.getInstance();
        Context applicationContext = this.appContext.getApplicationContext();
        syncManager.startSync(applicationContext, this.forceSync, this.syncSource, new SyncType[]{SyncType.CHANNELS});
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
