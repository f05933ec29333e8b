/*
 * Checks, on the IntentService worker thread, that the active network is Wi‑Fi and the device is
 * charging, then starts a NetworkDiscoverer run and blocks until its completion broadcast arrives.
 * completedReceiver and batteryReceiver each unregister themselves after handling one matching
 * broadcast. The worker thread and completedReceiver share completionLatch: onHandleIntent waits
 * on it and the receiver counts it down. Any NullPointerException thrown along the way ends the
 * run with a log entry.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.NetworkDiscoverer;

import java.util.concurrent.CountDownLatch;

public class NetworkDiscoverIntentService extends IntentService {
    public NetworkDiscoverIntentService() {
        super("NetworkDiscoverIntentService");
    }

    public NetworkDiscoverer discover;
    /**
     * Written by batteryReceiver and read right after by onHandleIntent; it stays false unless the
     * battery broadcast reports charging or full.
     */
    public boolean charging;

    public CountDownLatch completionLatch=new CountDownLatch(1);

    public IntentFilter completedFilter=new IntentFilter("lorvivel_network_discover_completed");
    public IntentFilter batteryFilter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    public BroadcastReceiver completedReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so this runs on the main thread while onHandleIntent
            // waits on its worker thread; counting down here releases that wait. Unregistering
            // makes each registration handle one completion.
            if ("lorvivel_network_discover_completed".equalsIgnoreCase(intent.getAction())) {
                try {
                    unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (completionLatch!=null) completionLatch.countDown();
            }
        }
    };

    public BroadcastReceiver batteryReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent==null || intent.getAction()==null) return;
            if (Intent.ACTION_BATTERY_CHANGED.equalsIgnoreCase(intent.getAction())) {
                // A missing status extra gives -1, which matches neither state, so charging ends
                // up false.
                int status=intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                try {
                    unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            discover = new NetworkDiscoverer(this.getApplicationContext());
            // The battery broadcast is sticky: registering returns its last value, which
            // batteryReceiver reads at once to set charging.
            batteryReceiver.onReceive(this, registerReceiver(batteryReceiver, batteryFilter));
            // With no active network, getActiveNetworkInfo returns null and the next line throws
            // NullPointerException; the outer catch logs it and the run ends without discovery.
            ConnectivityManager manager=(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean wifi = manager.getActiveNetworkInfo().getType()==ConnectivityManager.TYPE_WIFI;
            if (!wifi) {
                Logger.log(getApplicationContext(),Logger.Level.DEBUG,Logger.Category.SERVICE,Logger.Type.NETWORK,"NetworkDiscoverIntentService","onHandleIntent","Active network isn't wifi");
                return;
            }
            if (!charging) {
                Logger.log(getApplicationContext(),Logger.Level.DEBUG,Logger.Category.SERVICE,Logger.Type.NETWORK,"NetworkDiscoverIntentService","onHandleIntent","Device not charging now");
                return;
            }
            // A latch that has already reached zero never blocks again, so each run needs a fresh
            // one before waiting.
            completionLatch = new CountDownLatch(1);
            // Registered before startDiscover so that a completion broadcast sent at once is not
            // missed.
            registerLocalReceiver(completedReceiver, completedFilter);
            discover.startDiscover(getApplicationContext());
            try {
                // Blocks the worker thread with no timeout; intents sent meanwhile queue until
                // this returns.
                completionLatch.await();
            } catch (InterruptedException e) {
                Logger.logException(getApplicationContext(),Logger.Level.ERROR,Logger.Category.SERVICE,"NetworkDiscoverIntentService","onHandleIntent",e);
                // On interrupt, discovery is cancelled only when discoverSucceeded is set, and the
                // receiver is removed here because it never got its broadcast.
                if (discover.discoverSucceeded) discover.cancelDiscover();
                if (completedReceiver!=null) {
                    try {
                        unregisterReceiver(completedReceiver);
                    } catch (IllegalArgumentException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } catch (NullPointerException e) {
            Context appContext = getApplicationContext();
            if (appContext != null)Logger.logException(appContext, Logger.Level.ERROR, Logger.Category.SERVICE, "NetworkDiscoverIntentService", "onHandleIntent()", e);
        }
    }

    /**
     * On API 33 and newer a receiver must declare whether it is exported; not exported means
     * broadcasts from other apps aren't delivered to it. Older versions use plain registration.
     */
    private Intent registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return registerReceiver(receiver, filter);
    }

}
