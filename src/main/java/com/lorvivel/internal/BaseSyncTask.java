package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Base of every sync job the SyncManager runs (SyncTaskFactory builds them). run calls doSync,
 * which uploads one chunk of data with this task as the request listener. A successful upload
 * completes the chunk and doSync runs again for the next one, until a doSync finds nothing left
 * and reports onSyncComplete. A failed upload reports onSyncResult with false. Both reports go
 * to the listener (the SyncManager), which then drops the task from its pending or forced map.
 */
public abstract class BaseSyncTask implements Runnable, ResponseListener, SyncCallback {

    public final Context context;
    public SyncSource source;
    public final SyncCallback listener;
    public final boolean isForced;
    /**
     * Set by the SyncManager when the task is handed to its executor or run; cleared when the task
     * reports its outcome.
     */
    public volatile boolean isRunning;
    /**
     * Set by SyncManager.runSyncs: the task runs on the calling thread and should do its network
     * work blocking there.
     */
    public boolean isCancelled;
    public String logTag;
    public final Logger logger;
    /**
     * The request body of the chunk being uploaded; subclasses read back what they sent from it.
     */
    public JSONObject jsonParams;
    /**
     * Base URL the task's endpoint paths are appended to.
     */
    public final String deviceId;
    public int chunkNumber;
    /**
     * Id of the SyncRequest this task belongs to, or null.
     */
    public UUID taskId;

    public BaseSyncTask(Context context, boolean isForced, SyncSource source, SyncCallback listener) {
        this.context = context;
        this.isForced = isForced;
        this.source = source;
        this.listener = listener;
        this.logTag = getClass().getSimpleName();
        this.logger = Logger.getInstance(context);
        this.deviceId = ServerUrlProvider.getApiBaseUrl(context);
    }

    public BaseSyncTask(Context context, SyncSource source, SyncCallback listener) {
        this(context, false, source, listener);
    }

    public abstract SyncType getSyncType();

    /**
     * The endpoint path; remote configuration can block the task by it (exposed_api_black_list).
     */
    public abstract String getTaskName();

    public abstract void doSync();

    @Override
    public void run() {
        isRunning = true;
        logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, logTag, "run", toString());
        doSync();
    }

    public RemoteConfig getRemoteConfig() {
        return new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);
    }

    public boolean isAllowedByConfig() {
        return getRemoteConfig().isExposedApiAllowed(getTaskName());
    }

    /**
     * Whether SyncManager.runSyncs may run this task on the calling thread.
     */
    public boolean isStepsSync() {
        return true;
    }

    /**
     * Whether remote configuration lets this task's source sync at all: sync must be enabled and
     * the source must not be blacklisted.
     */
    public boolean isSourceAllowed() {
        RemoteConfig remoteConfig = getRemoteConfig();
        return remoteConfig.isSyncEnabled() && remoteConfig.isSyncSourceAllowed(source);
    }

    /**
     * A queued (not forced) sync runs only for a logged-in user, when the task is not running, its
     * source is allowed and getSyncInterval has passed since the type last synced.
     */
    public boolean canSync() {
        boolean shouldSync = false;
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        if (preferences.isLoggedIn() && !isRunning && isSourceAllowed()) {
            long lastSyncTime = preferences.getLongValue(getSyncType().name());
            long timeNow = LorvivelTimeStampUtil.getInstance().getTime(context);
            shouldSync = timeNow - lastSyncTime >= getSyncInterval();
        }
        logger.log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, logTag, "canSync",
                toString() + " shouldRun: " + shouldSync);
        return shouldSync;
    }

    public long getSyncInterval() {
        return getDaySyncInterval();
    }

    public long getMinSyncInterval() {
        return getSyncInterval();
    }

    /**
     * sync_preferences.global_interval "day_sync" from remote configuration, else 1200000 ms (20
     * minutes).
     */
    public long getDaySyncInterval() {
        return getGlobalInterval("day_sync", 1200000L);
    }

    /**
     * sync_preferences.global_interval "night_sync" from remote configuration, else 10800000 ms (3
     * hours), so a night sync job syncs once a night.
     */
    public long getNightSyncInterval() {
        return getGlobalInterval("night_sync", 10800000L);
    }

    public final long getGlobalInterval(String key, long defaultInterval) {
        RemoteConfig remoteConfig = getRemoteConfig();
        long interval = remoteConfig.getGlobalInterval(key);
        if (interval == -1L) {
            logger.log(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, logTag, "getSyncInterval()",
                    "'" + key + "' field does not exist in remote config - using default interval: " + defaultInterval);
            interval = defaultInterval;
        }
        return interval;
    }

    @Override
    public void onSyncComplete(SyncType syncType, boolean isForceSync) {
        isRunning = false;
        if (listener != null) {
            listener.onSyncComplete(syncType, isForceSync);
        }
    }

    @Override
    public void onSyncResult(SyncType syncType, boolean result, String errorBody, int errorCode, boolean isForceSync) {
        isRunning = false;
        if (listener != null) {
            listener.onSyncResult(syncType, result, errorBody, errorCode, isForceSync);
        }
    }

    /**
     * The chunk just uploaded is done: go on with the next one.
     */
    public void onChunkSyncCompleted() {
        chunkNumber++;
        doSync();
    }

    @Override
    public void onResultSuccess(BaseResponseData data, Object tag) {
        logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK, logTag, "onResultSuccess",
                toString() + " Chunk: " + chunkNumber);
        onChunkSyncCompleted();
    }

    @Override
    public void onResultError(String error, Object tag) {
        logger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK, logTag, "onResultError",
                toString() + " error: " + error);
        onSyncResult(getSyncType(), false, error, -1, isForced);
    }

    @Override
    public String toString() {
        return "Type: " + getSyncType().name() + " isForceSync: " + isForced + " source: "
                + (source != null ? source.name() : null) + " taskId: " + taskId;
    }
}
