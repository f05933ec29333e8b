/*
 * Provides the awareness data type without a scan collector. createCollector yields null and sync
 * reports -1, so the inherited start only sets the started flag when collection is enabled. An
 * AwarenessCollector built at construction is held in a public field, and errors and stop clear
 * the started flag.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.AwarenessCollector;
import com.lorvivel.internal.SecurePreferences;

public class AwarenessDataProvider extends DataProvider {

    public AwarenessCollector awareness;

    public AwarenessDataProvider(Context context) {
        super(DataType.AWARENESS);
        // The application context is stored before the collector is built, so the collector and
        // later preference lookups use it rather than the caller's context.
        this.context = context.getApplicationContext();
        this.awareness = new AwarenessCollector(this.context);

        SecurePreferences.getInstance(context);
    }

    @Override
    public AbstractScanCommand createCollector() {
        return null;
    }

    @Override
    public int sync(boolean fastScan, SyncSource syncSource) {
        return -1;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (listener != null) {
            listener.onError(errorCode, errorMessage);
        }
        this.started = false;
    }

    @Override
    public void stop() {
        // awareness is public and can be reassigned; when it is null, stop leaves started as it
        // was.
        if (awareness != null) {
            this.started = false;
        }

    }
}
