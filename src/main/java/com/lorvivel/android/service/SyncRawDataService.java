package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.networkproxy.sync.SyncSource;

import java.util.Calendar;

/**
 * Alarm target (AppContextHolder.getRawDataIntent) doing DataSyncJobService's work: syncs the
 * collected data, tagged NightSyncJob between 23:00 and 01:59 local time.
 */
public class SyncRawDataService extends IntentService {

    public SyncRawDataService() {
        super("SyncRawDataService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Calendar now = Calendar.getInstance();
        DataCollectionUtils.syncWithServerIfNecessary(getApplicationContext(), false,
                now.get(Calendar.HOUR_OF_DAY) >= 23 || now.get(Calendar.HOUR_OF_DAY) < 2 ?
                        SyncSource.NightSyncJob : SyncSource.DataSyncJobService, null);
    }
}
