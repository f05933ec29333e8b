package com.lorvivel.internal;

import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Receives sync outcomes for each SyncType.
 */
public interface SyncCallback {
    void onSyncComplete(SyncType syncType, boolean z);

    void onSyncResult(SyncType syncType, boolean z, String str, int i, boolean z2);
}
