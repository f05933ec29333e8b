/*
 * A WorkManager worker that rebuilds the Location from the JSON written by GoogleLocationReceiver.
 * It maps the original broadcast action to a location source and a sync source, then hands the
 * location to the location-handling component. On API 26 and above it schedules LocationHandlerJob
 * through JobScheduler, with the location in a PersistableBundle; below that it starts
 * LocationHandlerService with the Location as an intent extra. It also refreshes device state,
 * marks "LOCATION" as the steps source, records a successful SystemMonitor entry and returns
 * success.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.service.location.LocationHandlerJob;
import com.lorvivel.android.service.location.LocationHandlerService;
import com.lorvivel.android.utils.DeviceStateMonitor;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.StepsDataProvider;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.internal.LocationSnapshot;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLocationReceiverWork extends Worker {

    private static final String TAG = GoogleLocationReceiverWork.class.getSimpleName();
    public static final int WORK_TYPE = 0;

    public Data inputData;

    public GoogleLocationReceiverWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The input is kept in a field so that doWork reads the same Data that
        // GoogleLocationReceiver built.
        inputData = workerParams.getInputData();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Logger.log(getApplicationContext(), Logger.Level.INFO, Logger.Category.JOB_SERVICE, Logger.Type.LOCATION, TAG, "doWork", null);

        String loc = inputData.getString("key");
        Location location = new Location("");

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(loc);
            // optDouble returns NaN for a missing key. A missing float therefore becomes NaN, and
            // a missing long becomes 0 after the cast.
            location.setAccuracy((float) jsonObject.optDouble("KEY_LOCATION_ACCURACY"));
            location.setBearing((float) jsonObject.optDouble("KEY_LOCATION_BEARING"));
            location.setAltitude(jsonObject.optDouble("KEY_LOCATION_ALTITUDE"));
            location.setElapsedRealtimeNanos((long) jsonObject.optDouble("KEY_LOCATION_ELAPS_REALTIME_NANOS"));
            location.setLatitude(jsonObject.optDouble("KEY_LOCATION_LAT"));
            location.setLongitude(jsonObject.optDouble("KEY_LOCATION_LON"));
            location.setProvider(jsonObject.optString("KEY_LOCATION_PROVIDER"));
            location.setSpeed((float) jsonObject.optDouble("KEY_LOCATION_SPEED"));
            location.setTime((long) jsonObject.optDouble("KEY_LOCATION_TIME"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        String action = inputData.getString("EXTRA_ACTION");
        Context context = getApplicationContext();
        // A null action is replaced because switching on a null String throws
        // NullPointerException.
        if (action == null) {
            action = "";
        }
        SystemMonitor sm = new SystemMonitor();
        sm.action = MonitorAction.DATA_COLLECTION;
        sm.actionType = SystemMonitor.ActionType.LOCATION_ONGOING;
        sm.triggeredAt = LorvivelTimeStampUtil.getInstance().getTime(context);

        // Any action not listed keeps -1, which falls into the default branch below.
        int source = -1;

        switch (action) {
            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC":
                source = 0;
                break;
            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE":
                source = 1;
                break;
            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC":
                source = 2;
                break;
            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC":
                source = 3;
                break;
            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.OTHER_APPS":
                source = 4;
                break;
            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.LOCATION_UPDATE":
                source = 5;
                break;
        }
        DeviceStateMonitor.refreshStates(context, 2);
        StepsDataProvider.setStepsSource(context, "LOCATION");

        LocationsLoggingTableHandler.LocationSource locationSource = null;
        SyncSource syncSource = null;
        // For example, the app-foreground action gives source 2, which maps to onDemand with
        // AppGoesToTheForeground. The plain location update action (5) or any unknown action maps
        // to continuous with LocationUpdate.
        switch (source) {
            case 0:
            case 1:
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.LocationUpdate;
                break;
            case 2:
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.AppGoesToTheForeground;
                break;
            case 3:
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.SilentPush;
                break;
            case 4:
                locationSource = LocationsLoggingTableHandler.LocationSource.otherApps;
                syncSource = SyncSource.LocationUpdate;
                break;
            default:
                locationSource = LocationsLoggingTableHandler.LocationSource.continuous;
                syncSource = SyncSource.LocationUpdate;
                break;
        }

        String msg = "";
        // Android 8 (API 26) limits starting background services, so newer devices go through
        // JobScheduler instead of startService.
        if (Build.VERSION.SDK_INT >= 26) {

            Context appContext = context.getApplicationContext();
            // Only the enum ordinal travels, so the reader must use the same LocationSource order.
            int locationSourceInt = locationSource.ordinal();
            JobScheduler jobScheduler = (JobScheduler) appContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

            {
                if (null != jobScheduler) {

                    LocationSnapshot locationSnapshot = LocationSnapshot.fromLocation(location);

                    PersistableBundle extrasLocation = new PersistableBundle();

                    // The bundle keys mirror the JSON keys; float fields are stored widened to
                    // double.
                    extrasLocation.putDouble("KEY_LOCATION_ACCURACY", locationSnapshot.accuracy);
                    extrasLocation.putDouble("KEY_LOCATION_BEARING", locationSnapshot.bearing);
                    extrasLocation.putDouble("KEY_LOCATION_ALTITUDE", locationSnapshot.altitude);
                    extrasLocation.putLong("KEY_LOCATION_ELAPS_REALTIME_NANOS", locationSnapshot.elapsedRealtimeNanos);
                    extrasLocation.putDouble("KEY_LOCATION_LAT", locationSnapshot.latitude);
                    extrasLocation.putDouble("KEY_LOCATION_LON", locationSnapshot.longitude);
                    extrasLocation.putString("KEY_LOCATION_PROVIDER", locationSnapshot.provider);
                    extrasLocation.putDouble("KEY_LOCATION_SPEED", locationSnapshot.speed);
                    extrasLocation.putLong("KEY_LOCATION_TIME", locationSnapshot.time);

                    PersistableBundle extras = new PersistableBundle();
                    // The location bundle is nested under the action key, next to the source and
                    // sync extras.
                    extras.putPersistableBundle("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", extrasLocation);

                    extras.putInt("LOCATION_UPDATE_SOURCE", locationSourceInt);
                    extras.putString("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", "LorvivelLocationHelper : onNewLocationReported");
                    // Every branch of the switch above sets a sync source other than NotDefined,
                    // so the force-sync flag and the sync source ordinal are added on each run.
                    if (null != syncSource && syncSource != SyncSource.NotDefined) {
                        extras.putInt("com.lorvivel.android.EXTRA_FORCE_SYNC", 1);
                        extras.putInt("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource.ordinal());
                    }

                    ComponentName serviceName = new ComponentName(appContext, LocationHandlerJob.class);
                    // A fixed job id means scheduling again replaces any pending job with the same
                    // id, rather than queueing a second one.
                    JobInfo.Builder builder = new JobInfo.Builder(802160646, serviceName);

                    builder.setExtras(extras);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                    // A zero override deadline, with no network requirement, lets the job run as
                    // soon as the scheduler allows.
                    builder.setOverrideDeadline(0L);
                    jobScheduler.schedule(builder.build());

                }
            }
            msg = "scheduled JobService";

        } else {
            Context appContext = context.getApplicationContext();
            int locationSourceInt = locationSource.ordinal();
            Intent locationHandlingIntent = new Intent(appContext, LocationHandlerService.class);
            if (null != syncSource && syncSource != SyncSource.NotDefined) {
                // Force-sync is a boolean here but the int 1 in the job extras, so each handler
                // has to read the type its own path writes.
                locationHandlingIntent.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", true);
                locationHandlingIntent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource.ordinal());
            }
            locationHandlingIntent.putExtra("LOCATION_UPDATE_SOURCE", locationSourceInt);
            locationHandlingIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", "LorvivelLocationHelper : onNewLocationReported");
            // On this path the Location goes as a Parcelable extra, not flattened into keys.
            locationHandlingIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
            appContext.startService(locationHandlingIntent);
            msg = "started service";
        }

        Logger.getInstance(context).log(Logger.Level.INFO, Logger.Category.DATA, Logger.Type.LOCATION, "LorvivelLocationHelper", "onNewLocationReported()", msg);
        sm.succeed(context, SystemMonitor.Info.COMPLETE);

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationReceiver","onReceive()", "Location Received");

        // Success is returned even if the JSON could not be parsed, so WorkManager never retries
        // this task.
        return ListenableWorker.Result.success();
    }
}
