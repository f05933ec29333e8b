package com.lorvivel.networkproxy.sync;

import java.io.Serializable;

/**
 * Tells the sync logic what triggered a sync. Java serializes enum constants by name, so
 * renaming one breaks values already serialized, while reordering or adding constants does
 * not. Intents and job extras carry the ordinal (EXTRA_SYNC_SOURCE), so new constants go at the
 * end.
 */
public enum SyncSource implements Serializable  {
    NotDefined,
    AppGoesToTheForeground,
    Ble,
    DataSyncJobService,
    WakeUp,
    EventDetectedLocally,
    GeofenceEvent,
    BaiduGeofenceEvent,
    LocationUpdate,
    ActivityRecognitionFlushPreviousMinuteBatch,
    SyncCollectedLocationsAndActivities,
    RatatouillePostChannelsRequest,
    SyncRatatouilleLoggingCommand,
    RetryFromNonSuccessfulSend,
    EnterDeviceIdle,
    ExitDeviceIdle,
    NightSyncJob,
    ApiServices,
    ErrorCantExtractSource,
    PowerConnected,
    RetryAfterNetworkConnection,
    ScheduledSync,
    ServiceCommandSync,
    SilentPush,
    SyncAirplaneModeNotActive,
    SyncSecondaryCollections,
    Tappi;
}
