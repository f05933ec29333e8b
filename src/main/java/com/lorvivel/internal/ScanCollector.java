/*
 * Abstract base for scan commands that logs start and error callbacks after running the inherited
 * handling. Subclasses provide the scan itself.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

public abstract class ScanCollector extends AbstractScanCommand {
    public Context context;

    public ScanCollector(Context context) {
        // Stores the context as given, unlike BaseStepsCollector, which keeps the application
        // context.
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(context, Logger.Level.VERBOSE, Logger.Category.DATA, Logger.Type.SCAN, "ScanCollector", "onDataCollected", "Scan completed successfully");
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        super.onError(errorCode, errorMessage);
        Logger.log(context, Logger.Level.ERROR, Logger.Category.DATA, Logger.Type.SCAN, "ScanCollector", "onDataCollectionFailed", "code: " + errorCode + " error: " + errorMessage);
    }
}
