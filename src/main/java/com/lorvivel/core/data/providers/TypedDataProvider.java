/*
 * Activity recognition provider for a data type chosen by the caller. The
 * ActivityRecognitionCollector exists only if that type was enabled at construction, and sync is
 * not supported (-1).
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.ActivityRecognitionCollector;

public class TypedDataProvider extends ContextDataProvider {

    public TypedDataProvider(Context context, DataType dataType) {
        super(context, dataType);
    }

    @Override
    public AbstractScanCommand createCollector() {
        return new ActivityRecognitionCollector(context);
    }

    @Override
    public int sync(boolean fastScan, SyncSource syncSource) {
        return -1;
    }
}
