package com.lorvivel.internal;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.collectors.receivers.GoogleLocationReceiver;
import com.lorvivel.networkproxy.sync.SyncSource;

/**
 * Location collector on the fused location provider. Continuous updates (start) and single
 * immediate fixes (requestImmediateLocation) are delivered by broadcast to GoogleLocationReceiver;
 * the broadcast action tells GoogleLocationReceiverWork why the location was taken and which sync
 * follows it.
 */
public class GoogleLocationCollector extends AbstractScanCommand {

    public static final String TAG = "GoogleLocationCollector";

    public static final String ACTION_LOCATION_UPDATE = "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.LOCATION_UPDATE";
    public static final String ACTION_IMMEDIATE_LOCATION_UPDATE = "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE";
    public static final String ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC = "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC";
    public static final String ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC = "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC";
    public static final String ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC = "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC";

    /**
     * Continuous updates: at most one every 15 minutes (900000 ms), and not closer than one minute
     * when other apps ask for locations.
     */
    public static final long UPDATE_INTERVAL = 900000L;
    public static final long FASTEST_INTERVAL = 60000L;

    public final Context context;
    public final FusedLocationProviderClient locationClient;

    public GoogleLocationCollector(Context context) {
        this.context = context.getApplicationContext();
        this.locationClient = LocationServices.getFusedLocationProviderClient(this.context);
    }

    public PendingIntent createPendingIntent(String action) {
        Intent intent = new Intent(context, GoogleLocationReceiver.class);
        intent.setAction(action);
        // Location results are added to the intent, so from Android 12 (S) it must be mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts continuous location updates.
     */
    @Override
    public boolean start() {
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, UPDATE_INTERVAL)
                .setMinUpdateIntervalMillis(FASTEST_INTERVAL)
                .build();
        boolean started = requestUpdates(request, ACTION_LOCATION_UPDATE);
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, TAG, "start()",
                "Data Collector Started: " + started);
        return started;
    }

    @Override
    public void stop() {
        locationClient.removeLocationUpdates(createPendingIntent(ACTION_LOCATION_UPDATE));
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, TAG, "stop()",
                "Data Collector Stopped");
    }

    /**
     * Asks for one location now. A fast scan asks for high accuracy; the sync source picks the
     * broadcast action, and so the sync that follows the location.
     */
    public boolean requestImmediateLocation(boolean fastScan, SyncSource syncSource) {
        int priority = fastScan ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        LocationRequest request = new LocationRequest.Builder(priority, 0L)
                .setMaxUpdates(1)
                .build();
        String action;
        if (syncSource == SyncSource.AppGoesToTheForeground) {
            action = ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC;
        } else if (syncSource == SyncSource.SilentPush) {
            action = ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC;
        } else if (syncSource == SyncSource.LocationUpdate) {
            action = ACTION_IMMEDIATE_LOCATION_UPDATE;
        } else {
            action = ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC;
        }
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, TAG, "requestImmediateLocation()",
                "fastScan: " + fastScan + " syncSource: " + syncSource);
        return requestUpdates(request, action);
    }

    public final boolean requestUpdates(LocationRequest request, String action) {
        if (!hasLocationPermission()) {
            onError(0, "No location permission");
            return false;
        }
        try {
            locationClient.requestLocationUpdates(request, createPendingIntent(action))
                    .addOnSuccessListener(new TaskSuccessListener(this))
                    .addOnFailureListener(new TaskFailureListener(this));
            return true;
        } catch (SecurityException e) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATA, TAG, "requestUpdates", e);
            onError(0, "SecurityException - no location permission");
            return false;
        }
    }
}
