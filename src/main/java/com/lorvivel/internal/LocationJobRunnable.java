/*
 * Job body that rebuilds a location update from a JobParameters extras bundle into a
 * LocationSnapshot and hands it to a LocationLogger. It first refreshes the battery level. It ends
 * by finishing the job without a reschedule, also when the extras hold no location.
 */
package com.lorvivel.internal;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import com.lorvivel.android.service.location.LocationHandlerJob;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;

public class LocationJobRunnable implements Runnable {
    public final LocationHandlerJob job;
    public final LocationLogger listener;
    public final JobParameters params;

    public LocationJobRunnable(LocationHandlerJob locationHandlerJob, LocationLogger locationLogger, JobParameters jobParameters) {
        this.job = locationHandlerJob;
        this.listener = locationLogger;
        this.params = jobParameters;
    }

    @Override
    public void run() {
        Logger.getInstance(this.job.getApplicationContext()).log(Logger.Level.INFO, Logger.Category.JOB_SERVICE, Logger.Type.LOCATION, "LocationHandlerJob", "handleLocationUpdate()", null);
        LocationLogger locationLogger = this.listener;
        PersistableBundle extras = this.params.getExtras();
        DeviceUtils.updateBatteryLevel(locationLogger.context);
        // The location sits in its own nested PersistableBundle under this key. Without that key
        // only the battery level is updated.
        if (extras != null && extras.containsKey("com.lorvivel.android.location.ACTION_LOCATION_CHANGE")) {
            PersistableBundle bundle = extras.getPersistableBundle("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");
            LocationSnapshot location = new LocationSnapshot();
            // Float values travel as doubles in the bundle and are narrowed back here. Missing
            // keys read as 0.
            location.accuracy = (float) bundle.getDouble("KEY_LOCATION_ACCURACY");
            location.bearing = (float) bundle.getDouble("KEY_LOCATION_BEARING");
            location.altitude = bundle.getDouble("KEY_LOCATION_ALTITUDE");
            location.elapsedRealtimeNanos = bundle.getLong("KEY_LOCATION_ELAPS_REALTIME_NANOS");
            location.latitude = bundle.getDouble("KEY_LOCATION_LAT");
            location.longitude = bundle.getDouble("KEY_LOCATION_LON");
            location.provider = bundle.getString("KEY_LOCATION_PROVIDER");
            location.speed = (float) bundle.getDouble("KEY_LOCATION_SPEED");
            location.time = bundle.getLong("KEY_LOCATION_TIME");
            locationLogger.adjustTimestamp(location);
            // The update and sync sources default to -1 when absent. Force sync is set only when
            // the extra equals exactly 1, and an absent extra reads as 0.
            int updateSource = extras.getInt("LOCATION_UPDATE_SOURCE", -1);
            boolean forceSync = extras.getInt("com.lorvivel.android.EXTRA_FORCE_SYNC") == 1;
            locationLogger.logLocation(location, updateSource, extras.getInt("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", -1), forceSync);
        }
        // Passing false tells the JobScheduler not to reschedule this job.
        this.job.jobFinished(this.params, false);
    }
}
