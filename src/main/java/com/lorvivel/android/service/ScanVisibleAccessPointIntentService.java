/*
 * Starts VisibleAccessPointsService when DataCollectionUtils.isIntervalElapsed reports that the
 * interval tracked under KEY_LAST_SCAN_DATA has passed, and logs the decision either way.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.AppContextHolder;

public class ScanVisibleAccessPointIntentService extends IntentService {

    public ScanVisibleAccessPointIntentService(){
        super(ScanVisibleAccessPointIntentService.class.getSimpleName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // 900,000 ms is 15 minutes. ScanWork uses the same key and interval, and its onStopped
        // writes the key's timestamp, so both follow one scan schedule.
        boolean shouldScan = DataCollectionUtils.isIntervalElapsed(this, "KEY_LAST_SCAN_DATA",
                900000L);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, getClass().getSimpleName(), "onHandleIntent()", "should scan: " + shouldScan);
        if (shouldScan) {
            AppContextHolder.getInstance();
            Intent visibleAccessPointsService=new Intent(this, VisibleAccessPointsService.class);
            startService(visibleAccessPointsService);
        }
    }

}
