/*
 * Wraps a fence collector that is kept disabled. isCollectionEnabled always returns false, so the
 * inherited constructor never builds a collector, and both start and stop route to initialize.
 * initialize creates a GoogleFenceCollector once, stops it and records the FENCE495 flag; sync
 * reports -1.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.GoogleFenceCollector;

public class FenceDataProvider extends ContextDataProvider {

    public FenceDataProvider(Context context) {
        super(context, DataType.FENCE);
    }

    @Override
    public AbstractScanCommand createCollector() {
        return new GoogleFenceCollector(context);
    }

    @Override
    public boolean isCollectionEnabled() {
        return false;
    }

    @Override
    public int sync(boolean fastScan, SyncSource syncSource) {
        return -1;
    }
}
