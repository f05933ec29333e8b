/*
 * Runs one NetworkDiscoverer pass as a scheduled job and keeps the job open until the completion
 * broadcast finishes it. Unlike NetworkDiscoverIntentService, it checks neither network type nor
 * charging. Stopping the job cancels discovery when discoverSucceeded is set and drops the
 * receiver.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lorvivel.internal.NetworkDiscoverer;

public class NetworkDiscoverJobService extends JobService {

    public NetworkDiscoverer discover;

    public BroadcastReceiver completedReceiver;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Built per job so the callback captures that job's params for jobFinished; false asks the
        // scheduler not to reschedule.
        completedReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("lorvivel_network_discover_completed".equalsIgnoreCase(intent.getAction())) {
                    jobFinished(params,false);
                    try {
                        unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        IntentFilter completedFilter=new IntentFilter("lorvivel_network_discover_completed");
        // Registered before discovery starts so an immediate completion broadcast is caught.
        registerLocalReceiver(completedReceiver, completedFilter);
        discover = new NetworkDiscoverer(this.getApplicationContext());
        discover.startDiscover(getApplicationContext());
        // True tells the scheduler that work continues after this returns; the job stays open
        // until jobFinished runs.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (discover!=null && discover.discoverSucceeded) discover.cancelDiscover();
        if (completedReceiver!=null) {
            try {
                unregisterReceiver(completedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // False asks for no reschedule after the system stops the job.
        return false;
    }

    private Intent registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return registerReceiver(receiver, filter);
    }

}
