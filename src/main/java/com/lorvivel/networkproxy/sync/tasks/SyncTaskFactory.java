package com.lorvivel.networkproxy.sync.tasks;

import android.content.Context;

import com.lorvivel.internal.BaseSyncTask;
import com.lorvivel.internal.ChannelsSync2;
import com.lorvivel.internal.DebugLogsSync;
import com.lorvivel.internal.DeviceStateSync2;
import com.lorvivel.internal.EngagementSync;
import com.lorvivel.internal.GeneralCommandsSync;
import com.lorvivel.internal.LorvivelUserAttrSync;
import com.lorvivel.internal.MonitoringSync;
import com.lorvivel.internal.PostEventSync;
import com.lorvivel.internal.SyncCallback;
import com.lorvivel.internal.WifiSync;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Builds the sync task that performs each SyncType. A type without a task of its own
 * (SILENT_PUSH, SILENT_PUSH_A_POINTS) gives null.
 */
public class SyncTaskFactory {

    public BaseSyncTask createTask(Context context, SyncType syncType, SyncSource source, SyncCallback listener) {
        return createTask(context, syncType, false, source, listener);
    }

    public BaseSyncTask createTask(Context context, SyncType syncType, boolean isForced, SyncSource source,
                                   SyncCallback listener) {
        switch (syncType) {
            case CHANNELS:
                return new ChannelsSync2(context, isForced, source, listener);
            case WIFI:
                return new WifiSync(context, isForced, source, listener);
            case ENGAGEMENTS:
                return new EngagementSync(context, isForced, source, listener);
            case LORVIVEL_USER_ATTRS:
                return new LorvivelUserAttrSync(context, isForced, source, listener);
            case POST_EVENT:
                // Posting pending events is always forced.
                return new PostEventSync(context, source, listener);
            case DEBUG_LOGS:
                return new DebugLogsSync(context, isForced, source, listener);
            case DEVICE_STATE:
                return new DeviceStateSync2(context, isForced, source, listener);
            case GENERAL_COMMANDS:
                return new GeneralCommandsSync(context, isForced, source, listener);
            case MONITORING:
                return new MonitoringSync(context, isForced, source, listener);
            default:
                return null;
        }
    }
}
