package com.lorvivel.android.workers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.internal.NetworkDiscoverer;

public class NetworkDiscoverWorker extends Worker {
    public BroadcastReceiver networkReceiver;
    public NetworkDiscoverer discoverer;

    public NetworkDiscoverWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager != null ?
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;

        boolean isConnectedToWiFi = wifiInfo != null && wifiInfo.isConnected();
        // Without a Wi-Fi connection, no discovery runs and the work still counts as done.
        if (!isConnectedToWiFi) return Result.success();

        // The receiver removes itself on the completion broadcast. The IllegalArgumentException is
        // ignored because onStopped may already have unregistered it.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("lorvivel_network_discover_completed".equalsIgnoreCase(intent.getAction())) {
                    try {
                        getApplicationContext().unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        };

        IntentFilter networkIntentFilter = new IntentFilter("lorvivel_network_discover_completed");
        ContextCompat.registerReceiver(getApplicationContext(), networkReceiver, networkIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        discoverer = new NetworkDiscoverer(getApplicationContext());
        discoverer.startDiscover(getApplicationContext());
        // Reports success right after starting discovery, without waiting for the completion
        // broadcast.
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();

        // Discovery is cancelled only when discoverSucceeded is set.
        if (discoverer != null && discoverer.discoverSucceeded)
            discoverer.cancelDiscover();

        if (networkReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
