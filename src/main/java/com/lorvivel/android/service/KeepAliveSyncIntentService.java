/*
 * Runs a keep-alive check as an IntentService. Each intent may carry job parameters.
 * areDataCollectionServicesAlive then compares this package's running services with an expected
 * list and starts the missing ones, and when it reports false the coordinator is started again.
 * The job parameters are released through the session store after handling and again in onDestroy;
 * the field is cleared after the first release, so the job is finished only once. keepAlive
 * controls both storing and releasing them.
 */
package com.lorvivel.android.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.CoordinatorServiceHelper;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.AppContextHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks that the data collection services are running and restarts the ones that are not.
 */
public class KeepAliveSyncIntentService extends IntentService {
    public boolean keepAlive = true;
    public JobParameters jobParameters;

    public KeepAliveSyncIntentService(String name) {
        super(name);
    }

    public KeepAliveSyncIntentService(){
        super("KeepAliveSyncIntentService");
    }

    /**
     * Returns true at once when the user is not logged in. Otherwise it scans this package's
     * running services and restarts expected ones that are missing. It returns false when no other data
     * service runs, when the list is empty, or on any error; the caller then re-initializes the
     * coordinator.
     */
    public final boolean areDataCollectionServicesAlive(){
        boolean isAlive = true;
        if(!SecurePreferences.getInstance(this).isLoggedIn()){
            return isAlive;
        }

        StringBuilder serviceList = new StringBuilder();
        serviceList.append("Active Services:").append("\n");
        int servicesRunning = 0;
        StringBuilder runningServices = new StringBuilder();
        runningServices.append("Restarted Services:").append("\n");
        ArrayList<ServiceEntry> services = new ArrayList<>();
        // CommandService is always expected. The other three are expected only when
        // DeviceUtils.isOreoAndTargetSdk26 returns false, and their intents come from
        // AppContextHolder.
        services.add(new ServiceEntry("CommandService", new Intent(this, CommandService.class)));
        if(!DeviceUtils.isOreoAndTargetSdk26(this)){
            services.add(new ServiceEntry("InternetConnectivityService", AppContextHolder.getInstance().getConnectivityIntent(this)));
            services.add(new ServiceEntry("ForegroundService", AppContextHolder.getInstance().getForegroundIntent(this)));
            services.add(new ServiceEntry("DeviceIdleService", AppContextHolder.getInstance().getDeviceIdleIntent(this)));
        }
        try{
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service the platform is willing to report.
            List<ActivityManager.RunningServiceInfo> finalServices = manager.getRunningServices(Integer.MAX_VALUE);
            if(finalServices != null && finalServices.size()>0){
                Iterator<ActivityManager.RunningServiceInfo> iServices = finalServices.iterator();
                while(iServices.hasNext()){
                    ActivityManager.RunningServiceInfo service =iServices.next();
                    if(service.service.getPackageName().equals(this.getPackageName())) {
                        String fullName = service.service.getShortClassName();
                        serviceList.append(fullName.replace("com.lorvivel.android.service", "")).append("\n");
                        // The keep-alive and coordinator services are not counted, so
                        // servicesRunning counts only this package's other services. If it stays
                        // at 0, the method reports false without restarting anything.
                        if (!fullName.endsWith("KeepAliveSyncIntentService") && !fullName.endsWith("CoordinatorService")) {
                            servicesRunning++;
                            for (ServiceEntry entry : services) {
                                // Matching is a case-insensitive substring test on the short class
                                // name: for example, the entry DeviceIdleService matches a running
                                // .service.DeviceIdleService. An entry, once marked, stays marked
                                // for the rest of the scan.
                                if (!entry.started && (fullName.toLowerCase()).contains(entry.name.toLowerCase())) {
                                    entry.started = true;
                                }
                            }

                        }
                    }
                }
                if(servicesRunning>0){
                    for (ServiceEntry entry : services) {
                        if (!entry.started) {
                            runningServices.append(entry.name).append("\n");
                            // Restarted names are logged under Restarted Services, and the method
                            // still returns true after restarting some.
                            startService(entry.intent);
                        }
                    }
                }else{
                    isAlive = false;
                }
            }else{
                isAlive = false;
            }
        }catch (Exception e){
            Logger.logException(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE, "KeepAliveSyncIntentService", "areDataCollectionServicesAlive()", e);
            isAlive = false;
        }
        // The log always shows the active list and any restarted names, also when an exception has
        // set the result to false.
        serviceList.append(runningServices.toString());
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SYNC, "KeepAliveSyncIntentService", "areDataCollectionServicesAlive()", serviceList.toString());
        return isAlive;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SYNC, "KeepAliveSyncIntentService", "onDestroy()", null);
        releaseJobParameters();
    }

    /**
     * The field is set to null after finishJob, so a call from onHandleIntent followed by one from
     * onDestroy finishes the job only once.
     */
    public final void releaseJobParameters() {
        {
            if(keepAlive && jobParameters != null) {
                AppContextHolder.getInstance().sessionStore.finishJob(jobParameters, false);
                jobParameters = null;
            }
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent, as on a sticky restart, skips the check; any stored parameters are
        // released later in onDestroy.
        if(intent == null){
            return;
        }
        if(keepAlive) {
            jobParameters = intent.getParcelableExtra("job_parameters");
        }
        if(!areDataCollectionServicesAlive()){
            AppContextHolder.getInstance();
            Context applicationContext = getApplicationContext();
            // Reached when no other data service runs, when the running list is empty, or when the
            // scan threw.
            CoordinatorServiceHelper.startCoordination(applicationContext);
        }

        releaseJobParameters();
    }

    /**
     * An expected service together with the intent used to restart it; started records whether a
     * running service matched it during this scan.
     */
    public class ServiceEntry{
        public ServiceEntry(String name, Intent intent){
            this.name = name;
            this.intent = intent;
        }
        public String name;
        public Intent intent;
        public boolean started = false;
    }
}
