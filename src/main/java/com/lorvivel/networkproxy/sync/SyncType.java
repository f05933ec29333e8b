package com.lorvivel.networkproxy.sync;

/**
 * The kinds of upload the SyncManager runs, one task at a time per type. The name is also the
 * preference key of the type's last sync time ("force_" + name for forced syncs).
 */
public enum SyncType {
    CHANNELS,
    WIFI,
    ENGAGEMENTS,
    LORVIVEL_USER_ATTRS,
    POST_EVENT,
    DEBUG_LOGS,
    DEVICE_STATE,
    GENERAL_COMMANDS,
    MONITORING,
    SILENT_PUSH_A_POINTS,
    SILENT_PUSH;
}
