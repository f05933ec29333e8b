package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.internal.SecurePreferences;

/**
 * Alarm target (AppContextHolder.getSecondaryCollectionsIntent) doing SyncJobService's work: a
 * device state snapshot and the secondary collections sync.
 */
public class SyncSecondaryCollectionsIntentService extends IntentService {

    public SyncSecondaryCollectionsIntentService() {
        super("SyncSecondaryCollectionsIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (SecurePreferences.getInstance(this).isLoggedIn()) {
            SyncJobService.syncSecondaryCollections(getApplicationContext());
        }
    }
}
