/*
 * Runs SDK sync tasks on a pool of five threads, and only when an access token is stored. Queued
 * tasks are kept in pendingSyncs and forced tasks in forceSyncs, at most one task per SyncType in
 * each; the queue, force, completion and result paths change these maps under lock. Tasks report
 * back through onSyncComplete or onSyncResult, which remove them, and a completion also stores the
 * sync time that shouldForceSync later uses for throttling. A SyncRequest groups types under one
 * UUID: each finished or rejected task removes its type, and the request's listener fires once no
 * types remain.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.networkproxy.sync.tasks.SyncTaskFactory;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is the manager that Runs Sync Tasks
 */

public class SyncManager implements SyncCallback {

    /**
     * Builds the BaseSyncTask for a SyncType, source and callback; it may return null, and every
     * caller skips a null task.
     */
    public SyncTaskFactory syncTasks;
    /**
     * Fixed pool of five threads: at most five tasks run at once, and the rest wait in the
     * executor's queue.
     */
    public ExecutorService executor;

    /**
     * Queued tasks by type; a type that is already present blocks a new queued task of the same
     * type.
     */
    public EnumMap<SyncType, BaseSyncTask> pendingSyncs;
    /**
     * Forced tasks by type; while a type is present here, shouldForceSync's interval check refuses
     * it.
     */
    public EnumMap<SyncType, BaseSyncTask> forceSyncs;
    /**
     * Open requests by id, which removeFromRequest uses to finish a request once all of its types
     * are done.
     */
    public HashMap<UUID, SyncRequest> syncRequests;

    public static SyncManager instance;
    /**
     * Guards the task maps and syncRequests.
     */
    public final Object lock = new Object();

    public SyncManager() {
        syncTasks = new SyncTaskFactory();
        executor = Executors.newFixedThreadPool(5);
        pendingSyncs = new EnumMap<>(SyncType.class);
        forceSyncs = new EnumMap<>(SyncType.class);
        syncRequests = new HashMap<>(10);
    }

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }

        return instance;
    }

    /**
     * Does nothing without an access token. Forced syncs go through shouldForceSync; other syncs
     * go through canSync and the pending queue.
     */
    public void startSync(Context ctx, boolean forceSync, SyncSource syncSource, SyncType...
            syncTypes) {
        // Without an access token, no task is created.
        if (!isSdkTokenValid(ctx)) return;

        if (isSdkTokenValid(ctx)) {
            if (forceSync) {
                // These syncs carry no request id, so their outcome completes no SyncRequest.
                forceSync(ctx, null, syncSource, syncTypes);
            } else {
                queueSyncs(ctx, null, syncSource, syncTypes);
            }
        }
    }

    /**
     * Creates and runs tasks on the calling thread instead of the executor, and only tasks whose
     * isStepsSync returns true.
     */
    public void runSyncs(Context ctx, SyncSource syncSource, boolean forceSync, SyncType... syncTypes) {
        if (!isSdkTokenValid(ctx)) return;
        for (SyncType syncType : syncTypes) {

            BaseSyncTask syncTask = syncTasks.createTask(ctx, syncType, syncSource, this);

            if (syncTask != null && syncTask.isStepsSync()) {
                boolean shouldRunSync;
                if (forceSync) {
                    if (shouldForceSync(syncTask)) {
                        forceSyncs.put(syncType, syncTask);
                        shouldRunSync = true;
                    } else {
                        shouldRunSync = false;
                    }
                } else {
                    // Same rule as queueSyncs: a type that is already pending is not run again;
                    // otherwise canSync decides.
                    shouldRunSync = pendingSyncs != null && pendingSyncs.containsKey
                            (syncType);
                    if (!shouldRunSync && syncTask.canSync()) {
                        pendingSyncs.put(syncType, syncTask);
                        shouldRunSync = true;
                    } else shouldRunSync = false;
                }

                if (shouldRunSync) {
                    syncTask.isRunning = true;
                    syncTask.isCancelled = true;
                    // run is called directly, so this method blocks until the task returns.
                    syncTask.run();
                }
            }
        }
    }

    public void syncWithRequest(Context ctx, SyncSource source, SyncRequest request) {
        if (!isSdkTokenValid(ctx)) return;
        synchronized (lock) {
            // The request is registered before dispatch, so tasks rejected or finished during
            // dispatch can already find it.
            syncRequests.put(request.requestId, request);
        }
        // Copies the request's type list into an array for the varargs dispatch methods.
        SyncType[] syncTypes = new SyncType[request.syncTypes.size()];
        for (int i = 0; i < syncTypes.length; i++) {
            syncTypes[i] = request.syncTypes.get(i);
        }
        if (request.forced) {
            forceSync(ctx, request.requestId, source, syncTypes);
        } else {
            queueSyncs(ctx, request.requestId, source, syncTypes);
        }
    }

    public final boolean isSdkTokenValid(Context context) {
        // An empty or missing access token stops every sync entry point.
        if (TextUtils.isEmpty(SecurePreferences.getInstance(context).getAccessToken())) {
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER,
                    Logger.Type.SYNC, "SyncManager", "isSDKTokenValid", "SDK token is not present"
                            + " cannot perform sync");
            return false;
        }
        return true;
    }

    public final void forceSync(Context ctx, UUID requestId, SyncSource source, SyncType...
            syncTypes) {
        synchronized (lock) {
            for (SyncType st : syncTypes) {
                // The true argument asks the factory for a forced task.
                BaseSyncTask syncTask = syncTasks.createTask(ctx, st, true, source, this);
                if (syncTask == null) continue;
                if (requestId != null) {
                    // Tags the task with the request id, so its outcome can be matched to the
                    // request.
                    syncTask.taskId = requestId;
                }
                boolean shouldForce = shouldForceSync(syncTask);
                if (shouldForce) {
                    forceSyncs.put(st, syncTask);
                    syncTask.isRunning = true;
                    // The task is marked running and stored in forceSyncs before it executes, so a
                    // later forced call for the same type finds it there while it runs.
                    executor.execute(syncTask);
                } else {
                    // Refused types are removed from the request at once, so the request can still
                    // complete.
                    removeFromRequest(syncTask);
                }
            }
        }
    }

    public final boolean shouldForceSync(BaseSyncTask syncTask) {
        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance
                (syncTask.context).getRemoteConfiguration(), syncTask.context);

        boolean syncSourceAllowed = remoteConfig.isSyncSourceAllowed(syncTask.source);

        // GeneralCommandsSync and DebugLogsSync ignore both remote-config switches below.
        boolean isGeneral = syncTask instanceof GeneralCommandsSync;
        boolean isDebugLogsSync = syncTask instanceof
                DebugLogsSync;
        boolean shouldForce = false;

        boolean syncOverridesSynEnableFlag = isGeneral || isDebugLogsSync;
        if (!syncSourceAllowed && !syncOverridesSynEnableFlag) {
            Logger.log(syncTask.context, Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER,
                    Logger.Type.SYNC, "SyncManager", "shouldForceSync()", "syncSource:" + syncTask
                            .source.name() + " is disabled in remote config");
            return false;
        } else if (!remoteConfig.isSyncEnabled() && !syncOverridesSynEnableFlag) {
            Logger.log(syncTask.context, Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER,
                    Logger.Type.SYNC, "SyncManager", "shouldForceSync()",
                    "syncSource:" + syncTask.source.name() + " isSyncedEnabled "
                            + "flag is set to false on Remote configuration");
            return false;
        }
        boolean isSyncing = pendingSyncs.containsKey(syncTask.getSyncType());

        boolean isInForceTasks = forceSyncs.containsKey(syncTask.getSyncType());

        boolean isNotInList = !isSyncing && !isInForceTasks;

        // A WakeUp source skips throttling whenever no queued task of the type exists, even when a
        // forced task of that type is listed.
        if (!isSyncing && (SyncSource.WakeUp == syncTask.source)) {
            Logger.log(syncTask.context, Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger
                    .Type.SYNC, "SyncManager", "shouldForceSync()", "Should force sync: "
                    + syncTask.toString());
            return true;
        }

        // Last queued completion time, stored by onSyncComplete under the bare type name.
        long lastSyncTime = SecurePreferences.getInstance(syncTask.context).getLongValue
                (syncTask.getSyncType().name());

        // Last forced completion time, stored under "force_" plus the type name; 0 when no forced
        // run has completed.
        long lastForceSyncTime = SecurePreferences.getInstance(syncTask.context).prefs
                .getLong("force_" + syncTask.getSyncType().name(), 0L);

        long timeNow = LorvivelTimeStampUtil.getInstance().getTime(syncTask.context);
        // The more recent of the two runs counts. Example: last sync 1000000, last forced 1050000
        // and now 1100000 give deltas of 100000 and 50000, so 50000 is used, and a Tappi source,
        // which needs 60000, is refused.
        long syncDeltaTime = Math.min(timeNow - lastForceSyncTime, timeNow - lastSyncTime);
        long allowedInterval = remoteConfig.getAllowedSyncInterval(syncTask
                .getSyncType());
        long time = SyncSource.Tappi == syncTask.source ? 60 * 1000 : allowedInterval;
        // Forcing also needs the type to be absent from both maps.
        shouldForce = syncDeltaTime >= time && isNotInList || shouldForce;

        Logger.log(syncTask.context, Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger
                .Type.SYNC, "SyncManager", "shouldForceSync()", syncTask.toString() + " "
                + "isSyncing: " + isSyncing + " is in force tasks: " + isInForceTasks +
                " sync delta: " + syncDeltaTime + " shouldForceSync: " + shouldForce);

        return shouldForce;
    }

    public final void queueSyncs(Context ctx, UUID requestId, SyncSource source, SyncType...
            syncTypes) {
        synchronized (lock) {
            for (SyncType st : syncTypes) {
                boolean shouldSync;
                BaseSyncTask syncTask = syncTasks.createTask(ctx, st, source, this);
                if (syncTask == null) continue;
                if (requestId != null) {
                    syncTask.taskId = requestId;
                }
                // A type that is already pending keeps its current task; the new one is dropped
                // and removed from its request.
                shouldSync = pendingSyncs != null && pendingSyncs.containsKey(st);
                if (!shouldSync && syncTask.canSync()) {
                    pendingSyncs.put(st, syncTask);
                    shouldSync = true;
                } else shouldSync = false;

                if (!shouldSync) removeFromRequest(syncTask);
            }
            // Starts every pending task that is not yet running, including tasks queued by earlier
            // calls.
            for (BaseSyncTask syncTask : pendingSyncs.values()) {
                if (!syncTask.isRunning) {
                    syncTask.isRunning = true;
                    executor.execute(syncTask);
                }
            }
        }
    }

    @Override
    public synchronized void onSyncComplete(SyncType syncType, boolean isForceSync) {
        synchronized (lock) {
            // POST_EVENT reports itself as forced even when it was queued: the report then
            // completes the queued task.
            if ((isForceSync ? forceSyncs : pendingSyncs).get(syncType) == null) isForceSync = !isForceSync;
            EnumMap<SyncType, BaseSyncTask> map = isForceSync ? forceSyncs : pendingSyncs;
            BaseSyncTask task = map.get(syncType);
            if (task != null) {
                removeFromRequest(task);
                if (isForceSync) {
                    forceSyncs.remove(syncType);
                    SecurePreferences securePreferences = SecurePreferences.getInstance(task.context);
                    long timeNow = LorvivelTimeStampUtil.getInstance().getTime(task.context);
                    // This time is the "force_" entry that shouldForceSync reads back.
                    securePreferences.prefs.edit().putLong("force_" + syncType.name(), timeNow).apply();
                } else {
                    pendingSyncs.remove(syncType);
                    // Queued completions are stored under the bare type name, which
                    // shouldForceSync reads through getLongValue.
                    SecurePreferences.getInstance(task.context).putLongValue(syncType.name(),
                            LorvivelTimeStampUtil.getInstance().getTime(task.context));
                }

                Logger.log(task.context, Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger
                        .Type.CALLBACK, "SyncManager", "onSyncCompleted()", task.toString());
            }
        }
    }

    @Override
    public void onSyncResult(SyncType requestFor, boolean result, String
            errorBody, int errorCode, boolean isForceSyncResult) {
        synchronized (lock) {
            BaseSyncTask task;
            // Same flag flip as in onSyncComplete, so the result is matched to whichever map holds
            // the type.
            if ((isForceSyncResult ? forceSyncs : pendingSyncs).get(requestFor) == null) isForceSyncResult = !isForceSyncResult;
            if (isForceSyncResult) {
                task = forceSyncs.get(requestFor);
                forceSyncs.remove(requestFor);
            } else {
                task = pendingSyncs.get(requestFor);
                // No sync time is stored here, so a result leaves the throttle in shouldForceSync
                // unchanged.
                pendingSyncs.remove(requestFor);
            }
            if (task != null) {
                removeFromRequest(task);

                Logger.log(task.context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, Logger
                        .Type.CALLBACK, "SyncManager", "onSyncFailed()", task.toString() + " : "
                        + "error :" + errorBody + " : code: " + errorCode);
            }
        }
    }

    /**
     * Returns early when the task's taskId matches no registered request; otherwise removes the
     * task's type, and once no types remain, calls the request's listener with the request id.
     */
    public final void removeFromRequest(BaseSyncTask syncTask) {
        if (syncTask == null) return;
        SyncRequest request = syncRequests.get(syncTask.taskId);
        if (request == null) return;
        request.syncTypes.remove(syncTask.getSyncType());
        if (request.syncTypes.isEmpty()) {
            // Called once per request, after which the request is removed from syncRequests.
            request.listener.onRequestIdAssigned(request.requestId);
            syncRequests.remove(syncTask.taskId);
        }
    }
}
