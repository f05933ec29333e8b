/*
 * Wraps one DeviceStateCollector.storeState call in a Runnable, so a prepared set of column values
 * can be handed to an executor and stored later with the captured context.
 */
package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.android.utils.DeviceStateCollector;

public class DatabaseWriteTask implements Runnable {
    public final Context context;
    public final ContentValues values;

    public DatabaseWriteTask(Context context, ContentValues values) {
        this.context = context;
        this.values = values;
    }

    @Override
    public void run() {
        DeviceStateCollector.storeState(context, values);
    }
}
