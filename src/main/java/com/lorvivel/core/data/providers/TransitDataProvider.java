/*
 * Owns a TransitCollector created at construction and started by the inherited start when the
 * "transit" type is enabled. stop stops it and clears started, errors are forwarded and then clear
 * started, and sync is not supported (-1).
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.TransitCollector;

public class TransitDataProvider extends DataProvider {

    public TransitDataProvider(Context context) {
        super(DataType.TRANSIT);
        this.context = context.getApplicationContext();

        this.collector = createTransitCollector();
    }

    public TransitCollector createTransitCollector() {
        return new TransitCollector(context);
    }

    public int sync(boolean fastScan, SyncSource syncSource) {
        return -1;
    }

    public void stop(){
        collector.stop();
        started = false;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        super.onError(errorCode, errorMessage);
        started = false;
    }

    @Override
    public AbstractScanCommand createCollector() {
        // A second factory used by the base initialize, separate from the collector built in the
        // constructor.
        return new TransitCollector(context);
    }

}
