/*
 * Callback for a finished sync of a SyncType, either as plain completion or as a result with error
 * body and code.
 */
package com.lorvivel.internal;

import com.lorvivel.networkproxy.sync.SyncType;

public interface SyncCallback {
    void onSyncComplete(SyncType syncType, boolean isForceSync);

    void onSyncResult(SyncType syncType, boolean result, String errorBody, int errorCode, boolean isForceSync);
}
