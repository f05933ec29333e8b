/*
 * Location provider whose GoogleLocationCollector exists only if collection was enabled when the
 * object was built. When it exists, sync asks it for an immediate location and returns 0;
 * otherwise sync returns -1.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.GoogleLocationCollector;

public class ServiceDataProvider extends ContextDataProvider {

    public ServiceDataProvider(Context context, DataType dataType) {
        super(context, dataType);
    }

    @Override
    public int sync(boolean fastScan, SyncSource syncSource) {
        if (collector != null) {
            ((GoogleLocationCollector) collector).requestImmediateLocation(fastScan, syncSource);
            return 0;
        }
        return -1;
    }

    @Override
    public AbstractScanCommand createCollector() {
        return new GoogleLocationCollector(context);
    }
}
