package com.lorvivel.internal;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateSync2 extends SecondarySyncJob {

    public TimeRangeBatch lastData;

    public DeviceStateSync2(Context context, final boolean isForced, SyncSource source, SyncCallback listener2) {
        super(context, isForced, source, listener2);
        logTag = "DeviceStateSync";
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.DEVICE_STATE;
    }

    @Override
    public boolean isSyncEnabled() {
        return true;
    }

    @Override
    public void doSync() {
        if (!isAllowedByConfig()) {
            Logger.log(context.getApplicationContext(), Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.DEFAULT,
                    logTag, "sync()", "api/logging/device_states is restricted on remote configuration");
            onSyncComplete(getSyncType(), isForced);
            return;
        }

        RemoteConfig cfg = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);
        if (cfg.isNotInSyncBlackList("device_state")) {
            try {
                lastData = DeviceStateTableHandler.getInstance().queryRecords(context, null, null);
                if (lastData == null || lastData.items == null || lastData.items.length() == 0) {
                    onSyncComplete(getSyncType(), isForced);
                } else {
                    String url = deviceId + "api/logging/device_states";

                    jsonParams = new JSONObject();

                    jsonParams.put("items", lastData.items);

                    runSecondarySync(url, Request.Method.POST, jsonParams, "2");
                }
            } catch (JSONException e) {
                Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, logTag, "sync", e);
                onSyncResult(getSyncType(), false, e.getMessage(), -1, isForced);
            }
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                    logTag, "sync()", "Doesn't sync device state according to sync black list");
            onSyncComplete(getSyncType(), isForced);
        }

    }

    @Override
    public void onResultSuccess(BaseResponseData result, Object syncType) {
        DeviceStateTableHandler.getInstance().deleteByIdRange(context, lastData.startTime, lastData.endTime);

        super.onResultSuccess(result, syncType);
    }

    @Override
    public String getTaskName() {
        return "api/logging/device_states";
    }
}
