package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

import com.lorvivel.android.service.ScanWork;
import com.lorvivel.internal.ScheduleJobManager;
import com.lorvivel.internal.SecurePreferences;

import java.util.concurrent.TimeUnit;

/**
 * Runs a scan (ScanWork: location, Wi-Fi and Bluetooth collectors) now, on request, for a
 * logged-in user.
 */
public class ScanRequestReceiver extends BroadcastReceiver {

    public static final String ACTION_SCAN_REQUEST = "com.lorvivel.android.receiver.ACTION_SCAN_REQUEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_SCAN_REQUEST.equals(intent.getAction())) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (SecurePreferences.getInstance(appContext).isLoggedIn()) {
            ScheduleJobManager.getInstance(appContext).scheduleOneTimeTask("27323", 0L, TimeUnit.MINUTES, ScanWork.class, Data.EMPTY);
        }
    }
}
