/*
 * Started service that keeps one receiver for device idle, power-save and boot broadcasts
 * registered for its lifetime and has them delivered on the base class's background handler
 * thread. The receiver is held in a static field, so a new instance can unregister one left over
 * from an earlier instance before it registers its own.
 */
package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.DeviceIdleReceiver;

public class DeviceIdleService extends BaseService{
    public static BroadcastReceiver idleReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter idleFilter = new IntentFilter();
        idleFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        idleFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        idleFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        idleFilter.addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered
        // with this context; the exception is logged, and the field is cleared in either case.
        if(idleReceiver != null){
            try {
                unregisterReceiver(idleReceiver);
            }catch (IllegalArgumentException e){
                Logger.logException(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE, "DeviceIdleService", "onCreate", e);
            }finally {
                idleReceiver  = null;
            }
        }
        idleReceiver = new DeviceIdleReceiver(this);
        // Passing handler runs onReceive on the HandlerThread that super.onCreate created, so
        // super.onCreate must run first.
        registerReceiver(idleReceiver, idleFilter, null, handler);
    }

    @Override
    public void onDestroy() {
        if(idleReceiver != null){
            try {
                unregisterReceiver(idleReceiver);
            }catch (IllegalArgumentException e){
                Logger.logException(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE, "DeviceIdleService", "onDestroy", e);
            }finally {
                idleReceiver  = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
