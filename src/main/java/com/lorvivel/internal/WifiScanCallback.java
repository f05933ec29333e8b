/*
 * NetworkCallback that only logs: a debug message on start and the error message on failure, both
 * through the stored context.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.collectors.receivers.TransAwarenessReceiver;

public class WifiScanCallback implements NetworkCallback{
    public final Context context;

    /**
     * The receiver argument is not kept; only the context is stored.
     */
    public WifiScanCallback(TransAwarenessReceiver transAwarenessReceiver, Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        Logger.getInstance(context).log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.TAPPI, "TransAwarenessReceiver", "triggerScanAndSyncIfNeeded"
                , "Routers data was collected successfully.");
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Only errorMessage is logged; errorCode is not recorded.
        Logger.log(context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, "Utils", "dataCollectionWithSync", errorMessage );
    }
}
