package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.internal.SecurePreferences;

/**
 * Manifest counterpart of ForegroundService's runtime DeviceStateReceiver, for the platforms where
 * device state broadcasts still reach manifest receivers (where isOreoAndTargetSdk26 is false, the
 * service registers no runtime receiver): it hands each broadcast to ForegroundService as a
 * LOG_DEVICE_STATE intent, only while the user is logged in.
 */
public class DeviceStateMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        if (i == null || i.getAction() == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (DeviceUtils.isOreoAndTargetSdk26(appContext) || !SecurePreferences.getInstance(appContext).isLoggedIn()) {
            return;
        }
        Intent intent = new Intent(appContext, ForegroundService.class);
        intent.setAction("com.lorvivel.LOG_DEVICE_STATE");
        intent.putExtras(i);
        intent.putExtra("com.lorvivel.EXTRA_ACTION_NAME", i.getAction());
        appContext.startService(intent);
    }
}
