/*
 * Network callback that reports through the shared Logger: a debug data entry when the request
 * starts, and an error entry carrying the supplied message when it fails. Only the context is
 * kept; the receiver argument is not stored.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.collectors.receivers.TransAwarenessReceiver;

public class BluetoothScanCallback implements NetworkCallback {
    public final Context context;

    public BluetoothScanCallback(TransAwarenessReceiver receiver, Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        Logger.getInstance(context).log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.TAPPI, "TransAwarenessReceiver", "triggerScanAndSyncIfNeeded", "Bluetooth data was collected successfully.");
    }

    @Override
    public void onError(int errorCode, String message) {
        Logger.log(context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, "Utils", "dataCollectionWithSync", message);
    }
}
