/*
 * Holds a NetworkDiscoverScheduler built at construction on the application context, whatever the
 * configuration says. The inherited start runs it only when the "networkDiscover" type is enabled.
 * stop always stops it and clears started, and sync is not supported (-1).
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.NetworkDiscoverScheduler;

public class NetworkDiscoveryDataProvider extends DataProvider {
    public NetworkDiscoveryDataProvider(Context context) {
        super(DataType.NETWORK_DISCOVERY);
        this.context = context.getApplicationContext();
        this.collector = createCollector();
        this.started = false;
    }

    @Override
    public AbstractScanCommand createCollector() {
        return new NetworkDiscoverScheduler(context);
    }

    @Override
    public void stop() {
        collector.stop();
        this.started = false;
    }

    @Override
    public int sync(boolean fastScan, SyncSource syncSource) {
        return -1;
    }

}
