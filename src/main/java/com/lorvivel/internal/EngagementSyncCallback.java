package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.List;

public class EngagementSyncCallback implements ResponseListener {
    public final EmptyMarker callback;
    public final List results;
    public final Context context;

    public EngagementSyncCallback(EngagementStore engagementStore, EmptyMarker callback, List list, Context context) {
        this.callback = callback;
        this.results = list;
        this.context = context;
    }

    @Override
    public void onResultSuccess(BaseResponseData baseResponseData, Object tag) {
        if (callback != null) {
            ConfigContextHolder handler = (ConfigContextHolder) callback;
            Logger.log(handler.context, Logger.Level.INFO, Logger.Category.NETWORK, Logger.Type.CALLBACK, "EngagementSync", "syncEngagements:onChunkSyncCompleted", "synced: " + results.size() + " engagements");
            handler.config.dbHelper.deleteEngagements(handler.context, results);
            handler.config.onChunkSyncCompleted();
        }
    }

    @Override
    public void onResultError(String error, Object tag) {
        Logger.Level level = Logger.Level.ERROR;
        Logger.Category category = Logger.Category.NETWORK;
        Logger.Type type = Logger.Type.SYNC;
        Logger.log(this.context, level, category, type, "LorvivelEngagementsCore", "syncEngagements:execute:onResultError", error);
        if (callback != null) {
            ConfigContextHolder handler = (ConfigContextHolder) callback;
            Logger.log(handler.context, level, category, type, "EngagementSync", "syncEngagements:onSyncFailed", "retry : false");
            handler.config.onSyncResult(SyncType.ENGAGEMENTS, false, "", -1, handler.config.isForced);
        }
    }
}
