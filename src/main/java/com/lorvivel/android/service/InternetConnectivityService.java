/*
 * Started service that keeps a connectivity broadcast receiver registered from onCreate until
 * onDestroy and otherwise relies on BaseService to handle start requests. No handler is passed, so
 * the receiver runs on the main thread.
 */
package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lorvivel.core.data.collectors.receivers.ConnectivityBroadcastReceiver;

public class InternetConnectivityService extends BaseService{

    public BroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        connectivityReceiver = new ConnectivityBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter );
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try{
            // Any exception from unregistering, for example for a receiver that was never
            // registered, is printed and swallowed so that super.onDestroy still runs.
            unregisterReceiver(connectivityReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

}
