package com.lorvivel.core.data.collectors.receivers;

import com.lorvivel.gms.GeofenceBroadcastReceiver;

/**
 * Receiver of the fence collector (GoogleFenceCollector): its fence transitions are geofence
 * events, stored and synced the same way.
 */
public class GoogleFenceReceiver extends GeofenceBroadcastReceiver {
}
