package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.lorvivel.android.service.LocationUpdatesIntentService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.gms.location.ActivityRecognitionManager;
import com.lorvivel.gms.location.BasePriority;
import com.lorvivel.gms.location.LocationCallback;
import com.lorvivel.gms.location.LocationClient;
import com.lorvivel.wtf.ConfigManager;
import com.lorvivel.wtf.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up activity recognition and location clients from intent extras. Once a client reports it
 * is connected, this command either requests or removes updates, depending on the register flag.
 */
public class LocationAndActivityUpdatesRegistrationCommand extends BaseCommand implements LocationCallback {

    public enum OnlyAction {
        OnlyActivity, OnlyLocation, None
    }


    protected boolean onlyActivity;
    protected boolean onlyLocation;
    protected boolean register;
    protected boolean killCurrentService;
    private ActivityRecognitionManager activityManager;
    private LocationClient locationRequester;

    protected boolean forActivityApi;
    protected boolean forLocationApi;


    public LocationAndActivityUpdatesRegistrationCommand(Service service, Intent intent) {
        super(service, intent);
        register = intent.getBooleanExtra("com.lorvivel.android.EXTRA_REGISTER", true);
        killCurrentService = intent.getBooleanExtra("com.lorvivel.android.EXTRA_KILL_CURRENT_SERVICE", true);
        forActivityApi = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FOR_ACTIVITY_API", true);
        forLocationApi = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FOR_LOCATION_API", true);
        onlyActivity = intent.getBooleanExtra("com.lorvivel.android.ONLY_ACTIVITY", false);
        onlyLocation = intent.getBooleanExtra("com.lorvivel.android.ONLY_LOCATION", false);

        // && binds tighter than ||, so this means "neither only-flag is set, or onlyActivity is
        // set". The activity client is skipped only when onlyLocation alone is true.
        if(!onlyActivity && !onlyLocation || onlyActivity){
            initActivityManager();
        }
        // Mirror of the activity check: the location client is skipped only when onlyActivity
        // alone is true.
        if(!onlyActivity && !onlyLocation || onlyLocation){
            initLocationRequester();
        }

        Logger.getInstance(this.service).log("Info", "registering ? " +  register + " requesting activity updates :" +  forActivityApi + " location updates :" + forLocationApi + " onlyActivity ? " + onlyActivity + " onlyLocation ? " + onlyLocation);
    }



    /**
     * Every flag stays false and neither client is created. Because forActivityApi and
     * forLocationApi are false, onStopCommand never touches the null clients.
     */
    public LocationAndActivityUpdatesRegistrationCommand(Service lorvivelService, JSONObject json) {
        super(lorvivelService, json);
    }

    private void initActivityManager() {
        // Registering and killing the current service both use create. Only an unregister that
        // keeps the current service uses createDefault.
        if (register) {
            this.activityManager = ActivityRecognitionManager.create(service, this, getClass().getSimpleName());
        } else {
            if (killCurrentService) {
                this.activityManager = ActivityRecognitionManager.create(service, this, getClass().getSimpleName());
            } else {
                this.activityManager = ActivityRecognitionManager.createDefault(service, this, getClass().getSimpleName());
            }
        }
        Logger.getInstance(service).log("Info", "initActivityManager : " + activityManager.getClass().getSimpleName());
        activityManager.start();
    }

    private void initLocationRequester() {
        if (register) {
            locationRequester = LocationClient.create(service, this, this.getClass().getSimpleName());
            // The interval and the fastest interval both use the configured locationInterval. They
            // must be set before start so they apply to the request.
            locationRequester.setInterval(ConfigManager.getInstance().getSettings().locationInterval);
            locationRequester.setPriority(BasePriority.PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequester.setFastestInterval(ConfigManager.getInstance().getSettings().locationInterval);
        } else if (killCurrentService) {
            locationRequester = LocationClient.create(service, this, this.getClass().getSimpleName());
        } else {
            locationRequester = LocationClient.createDefault(service, this, this.getClass().getSimpleName());

        }
        // Connection is reported asynchronously through onLocationConnected. That callback decides
        // whether to request or remove updates.
        locationRequester.start();
    }


    @Override
    protected void fillJson(JSONObject json) throws JSONException {
    }

    @Override
    public boolean shouldPersist() {
        return false;
    }

    @Override
    public boolean isAsync() {
        // execute does nothing; all work happens in the connection callbacks.
        return true;
    }

    @Override
    public void execute() {
    }

    @Override
    public boolean shouldRetry() {
        return false;
    }


    public Intent getLocationUpdatesIntent(Context context) {
        return new Intent(context, LocationUpdatesIntentService.class);
    }

    @Override
    public void onStopCommand() {
        // When settings are disabled, neither client is stopped.
        if (!ConfigManager.getInstance().getSettings().isDisabled) {
            if (forActivityApi || forLocationApi) {
                // Same predicate as the constructor, so stop is only called on a client that was
                // created.
                if(!onlyActivity && !onlyLocation || onlyActivity) {
                    activityManager.stop();
                }
                if(!onlyActivity && !onlyLocation || onlyLocation) {
                    locationRequester.stop();
                }
            }
        }
    }

    @Override
    public void onLocationConnected(Bundle bundle) {
        // This repeats the constructor's gating. Location updates are touched only when the
        // location API was asked for and onlyActivity is not set.
        if (forLocationApi && !onlyActivity) {
            if (register) {
                locationRequester.requestLocationUpdates();
            } else {
                locationRequester.removeLocationUpdates();
            }
        }
    }

    @Override
    public void onActivityClientConnected(Bundle bundle) {
        Logger.getInstance(service).log("Info", "onActivityClientConnected forActivityAPI = " + forActivityApi + " !onlyLocation = " + !onlyLocation + " register = " + register);
        if (forActivityApi && !onlyLocation) {
            if (register) {
                Logger.getInstance(service).log("Info", "onActivityClientConnected calling requestActivityUpdates");
                activityManager.requestActivityUpdates();
            } else {
                Logger.getInstance(service).log("Info", "onActivityClientConnected calling removeActivityUpdates");
                activityManager.removeActivityUpdates();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is forwarded to LocationUpdatesIntentService, tagged with a source label.
        Intent intent = getLocationUpdatesIntent(service);
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", "LocationAndActivityUpdatesRegistrationCommand : onLocationChanged");
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
        service.startService(intent);
    }


    public static void registerUpdates(Context context, boolean register, boolean registerToActivityAPI, boolean registerToLocationAPI, boolean killCurrentService, OnlyAction onlyAction) {
        sendRegistrationCommand(context, register, registerToActivityAPI, registerToLocationAPI, killCurrentService, onlyAction, LorvivelService.class);
    }

    /**
     * Command code 17 routes the intent to this command. cls lets callers target a service other
     * than LorvivelService.
     */
    protected static void sendRegistrationCommand(Context context, boolean register, boolean registerToActivityAPI, boolean registerToLocationAPI, boolean killCurrentService, OnlyAction onlyAction, Class cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 17);
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTER", register);
        intent.putExtra("com.lorvivel.android.EXTRA_KILL_CURRENT_SERVICE", killCurrentService);
        intent.putExtra("com.lorvivel.android.EXTRA_FOR_ACTIVITY_API", registerToActivityAPI);
        intent.putExtra("com.lorvivel.android.EXTRA_FOR_LOCATION_API", registerToLocationAPI);
        // A later putExtra replaces the earlier value for the same key. OnlyActivity therefore
        // forces the activity API flag to true even if the caller passed false; OnlyLocation does
        // the same for location.
        if(onlyAction != OnlyAction.None){
            if(onlyAction == OnlyAction.OnlyActivity){
                intent.putExtra("com.lorvivel.android.ONLY_ACTIVITY", true);
                intent.putExtra("com.lorvivel.android.EXTRA_FOR_ACTIVITY_API",true);
            }
            if(onlyAction == OnlyAction.OnlyLocation){
                intent.putExtra("com.lorvivel.android.ONLY_LOCATION", true);
                intent.putExtra("com.lorvivel.android.EXTRA_FOR_LOCATION_API",true);
            }

        }
        context.startService(intent);
    }



}
