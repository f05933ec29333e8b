/*
 * Picks a sync interval from the sync source and, after a successful upload, deletes the
 * visible-device rows that the upload covered before handing the result to the base sync task.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.database.VisibleDevicesTableHandler;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.object.BaseResponseData;

public abstract class AbstractSyncJob extends BaseSyncTask {
    public AbstractSyncJob(Context context, boolean isForced, SyncSource syncSource, SyncCallback callback) {
        super(context, isForced, syncSource, callback);
    }

    @Override
    public long getSyncInterval() {
        // Only the NightSyncJob source gets the night interval; every other source gets the day
        // interval.
        if (source == SyncSource.NightSyncJob)
            return getNightSyncInterval();

        return getDaySyncInterval();
    }

    @Override
    public void onResultSuccess(BaseResponseData baseResponseData, Object tag) {
        // A null tag means there is no range to clear. Any other tag must be a TimeRangeBatch or
        // the cast throws, and the rows between its startTime and endTime are deleted before the
        // base class sees the success.
        if (tag != null) {
            TimeRangeBatch range = (TimeRangeBatch) tag;
            VisibleDevicesTableHandler.getInstance().deleteByIdRange(
                    ((WifiSync) this).context,
                    range.startTime,
                    range.endTime);
        }

        super.onResultSuccess(baseResponseData, tag);
    }
}
