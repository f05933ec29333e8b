/*
 * Converts text to SyncSource and SyncType enum values and logs failed conversions.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

public class SyncHelper {
    /**
     * An empty or null name returns the given default. Names are matched exactly, and an unknown
     * one logs and returns ErrorCantExtractSource.
     */
    public static SyncSource parseSyncSource(Context context, String str, SyncSource syncSource) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return SyncSource.valueOf(str);
            } catch (IllegalArgumentException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, "SyncHelper", "getSyncSource", e);
                return SyncSource.ErrorCantExtractSource;
            }
        }
        return syncSource;
    }

    /**
     * Each name is upper-cased first, so "debug_logs" gives DEBUG_LOGS. A null array gives an
     * empty array.
     */
    public static SyncType[] parseSyncTypes(Context context, String[] strArr) {
        if (strArr == null) {
            return new SyncType[0];
        }
        SyncType[] syncTypeArr = new SyncType[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            try {
                syncTypeArr[i] = SyncType.valueOf(strArr[i].toUpperCase());
            } catch (IllegalArgumentException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, "SyncHelper", "getSyncTypes", e);
                // A single unknown name discards every parsed value. {"debug_logs","bogus"}
                // returns an empty array, not {DEBUG_LOGS}.
                return new SyncType[0];
            }
        }
        return syncTypeArr;
    }
}
