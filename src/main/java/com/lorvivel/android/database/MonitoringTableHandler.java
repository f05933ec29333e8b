package com.lorvivel.android.database;

import android.content.Context;

import com.lorvivel.internal.DatabaseHelper;

/**
 * System monitor records (SystemMonitor writes them, MonitoringSync sends them). The key column is
 * _id and the time column triggered_at, in milliseconds.
 */
public class MonitoringTableHandler extends BaseTableHandler {

    @Override
    public String getTableName() {
        return "monitoring";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public String getIdColumn() {
        return "_id";
    }

    @Override
    public String getIdRangeSelection() {
        return "_id BETWEEN ? AND ?";
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
        // triggered_at is in milliseconds, as the default erase expects of "timestamp".
        DatabaseHelper.delete(context, getTableName(), "triggered_at <= strftime('%s', 'now', '-" + days + " day') * 1000 ", null);
    }

    public static class Holder {
        public static final MonitoringTableHandler INSTANCE = new MonitoringTableHandler();
    }
}
