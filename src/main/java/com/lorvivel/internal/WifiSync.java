package com.lorvivel.internal;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.database.VisibleDevicesTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiSync extends AbstractSyncJob {

    public WifiSync(Context context, boolean forced, SyncSource syncSource, SyncCallback syncCallback) {
        super(context, forced, syncSource, syncCallback);
        this.logTag = "VapSync";
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.WIFI;
    }

    @Override
    public void doSync() {
        String postUrl = this.deviceId + "api/logging/wifi";
        SecurePreferences preferences = SecurePreferences.getInstance(this.context);
        RemoteConfig remoteConfig = new RemoteConfig(preferences.getRemoteConfiguration(), this.context);
        if (remoteConfig.isNotInSyncBlackList("wifi")) {
            BaseTableHandler tableHandler = VisibleDevicesTableHandler.getInstance();
            if (!isAllowedByConfig()) {
                this.logger.log(Logger.Level.WARNING, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, this.logTag, "sync", "api/logging/wifi is restricted from Remote config");
                onSyncComplete(SyncType.WIFI, this.isForced);
                return;
            }
            TimeRangeBatch batch = tableHandler.queryRecords(this.context, null, SyncSource.DataSyncJobService);
            if (batch != null && batch.items != null && batch.items.length() != 0) {
                JSONArray items = batch.items;
                if (items != null && items.length() != 0) {
                    try {
                        JSONObject params = new JSONObject();
                        this.jsonParams = params;
                        params.put("devices", batch.items);
                        SyncType syncType = SyncType.WIFI;
                        String name = syncType.name();
                        boolean forced = this.isForced;
                        String data = this.jsonParams.toString();
                        this.logger.log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, this.logTag, "sync", "Type: " + name + " isForceSync: " + forced + " Sync data: " + data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.logException(this.logger.context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, this.logTag, "sync", e);
                        onSyncResult(SyncType.WIFI, false, e.getMessage(), -1, this.isForced);
                    }
                    NetworkRequestWrapper.sendSyncRequest(new RequestConfig(this.context, postUrl, Request.Method.POST, batch, this), this.jsonParams, "1", SyncSource.DataSyncJobService);
                    return;
                }
                SyncType syncType = SyncType.WIFI;
                String name = syncType.name();
                boolean forced = this.isForced;
                this.logger.log(Logger.Level.WARNING, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, this.logTag, "sync", "Type: " + name + " isForceSync: " + forced + " No Data to Sync");
                onSyncComplete(syncType, this.isForced);
                return;
            }
            onSyncComplete(SyncType.WIFI, this.isForced);
            return;
        }
        Logger.getInstance(this.context).log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, "VapSync", "sync()", "Not syncing according to sync black list");
        onSyncComplete(SyncType.WIFI, this.isForced);
    }

    @Override
    public String getTaskName() {
        return "api/logging/wifi";
    }
}
