package com.lorvivel.core.monitoring;

/**
 * What a monitored action does: collect data on the device or sync it to the server. Stored by
 * name in the "action" column of the monitoring table.
 */
public enum MonitorAction {
    DATA_COLLECTION,
    DATA_SYNC
}
