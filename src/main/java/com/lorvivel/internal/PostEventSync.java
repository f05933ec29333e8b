package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.database.PendingCommandsTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

public class PostEventSync extends BaseSyncTask {

    public PostEventSync(Context context, SyncSource syncSource, SyncCallback syncCallback) {
        super(context, true, syncSource, syncCallback);
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.POST_EVENT;
    }

    @Override
    public boolean canSync() {
        return SecurePreferences.getInstance(this.context).isLoggedIn();
    }

    @Override
    public void doSync() {
        try {
            if (isAllowedByConfig()) {
                this.logger.log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, this.logTag, "sync", "sync post event if needed");
                PendingCommandsTableHandler.getInstance().sendNextPendingCommand(this.context, this.listener);
                return;
            }
            this.logger.log(Logger.Level.WARNING, Logger.Category.COMMAND, Logger.Type.DEFAULT, "PostEventCommandSync", "sync", "api/events is restricted on remote configuration");
            onSyncComplete(getSyncType(), isForced);
        } catch (Throwable th) {
            this.logger.log(Logger.Level.WARNING, Logger.Category.COMMAND, Logger.Type.DEFAULT, "PostEventCommandSync", "sync", "Exception: " + th.getMessage());
            onSyncResult(getSyncType(), false, th.getMessage(), -1, isForced);
        }
    }

    @Override
    public String getTaskName() {
        return "api/events";
    }

    @Override
    public long getSyncInterval() {
        return 60000L;
    }
}
