package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateSync extends AbstractCommand {

    public DeviceStateSync(Context context, Intent intent) {
        super(context, intent);
        this.syncSource = DeviceUtils.getSyncSource(intent);
    }

    public DeviceStateSync(Context context, JSONObject json) {
        super(context, json);
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void execute() {
        SyncManager syncManager = SyncManager.getInstance();
        Context applicationContext = this.appContext.getApplicationContext();
        syncManager.startSync(applicationContext, this.forceSync, this.syncSource, new SyncType[]{SyncType.DEVICE_STATE});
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
