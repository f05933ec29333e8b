package com.lorvivel.android.database;

import android.content.Context;

import com.lorvivel.internal.DatabaseHelper;

/**
 * Activity transitions written by TransAwarenessReceiver, in the type/state/timestamp/real_time
 * layout. Timestamps are in seconds (ActivityTransitionRecord).
 */
public class TransitTableHandler extends TypedStateTableHandler {
    public static TransitTableHandler instance = null;

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    public static TransitTableHandler getInstance() {
        if (instance == null) {
            instance = new TransitTableHandler();
        }

        return instance;
    }

    @Override
    public String getTableName() {
        return "transit";
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
        // Deletes rows whose timestamp in seconds is at or before now minus the given days.
        DatabaseHelper.delete(context, getTableName(), "timestamp <= strftime('%s', 'now', '-" + days + " day') ", null);
    }
}
