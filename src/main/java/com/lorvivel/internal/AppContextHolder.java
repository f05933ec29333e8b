/*
 * Starts and stops the app's background collection as one unit: plain services, periodic
 * JobScheduler jobs, WorkManager work, the data providers held by DataProviderManager, and a set
 * of manifest components. startAllTasks is the entry path. It checks the stored remote
 * configuration and an access token, starts the services, schedules two sync jobs, then calls
 * restartDataCollection to register and start the providers and queue the daily user-details work.
 * stopAllTasks reverses those steps and also removes notification 1. State is shared through
 * singletons: this holder, DataProviderManager, SecurePreferences and ScheduleJobManager.
 */
package com.lorvivel.internal;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DeadObjectException;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;

import com.lorvivel.android.bt.BluetoothStateReceiver;
import com.lorvivel.android.coordinate.CoordinatorService;
import com.lorvivel.android.receiver.DeviceStateMonitorReceiver;
import com.lorvivel.android.receiver.RunningModeBroadcastReceiver;
import com.lorvivel.android.receiver.ScanRequestReceiver;
import com.lorvivel.android.service.DataSyncJobService;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.android.service.InternetConnectivityService;
import com.lorvivel.android.service.SyncJobService;
import com.lorvivel.android.service.SyncRawDataService;
import com.lorvivel.android.service.SyncSecondaryCollectionsIntentService;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.workers.UserDetailsWorker;
import com.lorvivel.core.data.collectors.receivers.AudioHeadsetBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.BluetoothBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.GoogleARReceiver;
import com.lorvivel.core.data.collectors.receivers.GoogleFenceReceiver;
import com.lorvivel.core.data.collectors.receivers.GoogleLocationReceiver;
import com.lorvivel.core.data.collectors.receivers.PowerBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.ScreenBroadcastReceiver;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.core.data.providers.AwarenessDataProvider;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.data.providers.FenceDataProvider;
import com.lorvivel.core.data.providers.NetworkDiscoveryDataProvider;
import com.lorvivel.core.data.providers.ScanDataProvider;
import com.lorvivel.core.data.providers.ServiceDataProvider;
import com.lorvivel.core.data.providers.StepsDataProvider;
import com.lorvivel.core.data.providers.TransitDataProvider;
import com.lorvivel.core.data.providers.TypedDataProvider;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppContextHolder {
    public Stub batchManager;
    public JobServiceManager sessionStore;
    /**
     * Set on the first getInstance call; the constructor is public, so separately built instances
     * get their own batchManager and sessionStore.
     */
    public static AppContextHolder instance;

    public static AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }
        return instance;
    }

    public AppContextHolder() {
        this.batchManager = new Stub();
        this.sessionStore = new JobServiceManager();
    }

    /**
     * Registers and starts the eight data providers when collection is allowed, queues the daily
     * UserDetailsWorker and records when this reactivation happened; it repeats the configuration
     * check of startAllTasks, so it can also be called on its own.
     */
    public void restartDataCollection(Context context) {
        String rawConfig = SecurePreferences.getInstance(context).getRemoteConfiguration();
        boolean z;
        // A stored configuration decides through RemoteConfig.isDataCollectionEnabled; with none
        // stored (null), collection defaults to enabled.
        if (rawConfig != null) {
            z = new RemoteConfig(rawConfig, context).isDataCollectionEnabled();
        } else {
            z = true;
        }
        if (z) {
            ScanDataProvider btWifiProvider = new ScanDataProvider(context, DataProvider.DataType.BT_WIFI);
            ServiceDataProvider locationProvider = new ServiceDataProvider(context, DataProvider.DataType.LOCATION);
            StepsDataProvider stepsDataProvider = new StepsDataProvider(context);
            FenceDataProvider fenceDataProvider = new FenceDataProvider(context);
            AwarenessDataProvider awarenessDataProvider = new AwarenessDataProvider(context);
            TransitDataProvider transitDataProvider = new TransitDataProvider(context);
            DataProviderManager dataSupplierManager = DataProviderManager.getInstance();
            // All the providers must be registered before startProviders() so that each of them is
            // started.
            dataSupplierManager.registerProviders(btWifiProvider, locationProvider, awarenessDataProvider, stepsDataProvider, fenceDataProvider, transitDataProvider,
                    new NetworkDiscoveryDataProvider(context), new TypedDataProvider(context, DataProvider.DataType.AR));
            dataSupplierManager.startProviders();
            // 86,400,000 ms is 24 hours; "27896" is also one of the tags cancelJob clears, and
            // KEEP is the WorkManager policy that leaves an existing periodic work of the same
            // name in place instead of replacing it.
            ScheduleJobManager.getInstance(context).schedulePeriodicTask("27896", 86400000, TimeUnit.MILLISECONDS, UserDetailsWorker.class, ExistingPeriodicWorkPolicy.KEEP);
            SecurePreferences pstore = SecurePreferences.getInstance(context);
            long time = LorvivelTimeStampUtil.getInstance().getTime(context);
            // apply() writes the reactivation time asynchronously; the value comes from the same
            // LorvivelTimeStampUtil.getTime that RunningModeRecorder uses.
            pstore.prefs.edit().putLong("KEY_LAST_DATA_REACTIVATION", time).apply();
        }
    }

    public Intent getConnectivityIntent(Context context) {
        return new Intent(context, InternetConnectivityService.class);
    }

    public Intent getForegroundIntent(Context context) {
        return new Intent(context, ForegroundService.class);
    }

    public Intent getDeviceIdleIntent(Context context) {
        return new Intent(context, DeviceIdleService.class);
    }

    /**
     * Both PendingIntent helpers use request code 0 and still stay distinct, because their Intents
     * name different service classes and PendingIntent matching compares the component.
     */
    public final PendingIntent getSecondaryCollectionsIntent(Context context) {
        Intent intent = new Intent(context, SyncSecondaryCollectionsIntentService.class);
        // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is passed
        // there; older versions get FLAG_UPDATE_CURRENT, which refreshes the extras of an existing
        // matching PendingIntent.
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same pattern for SyncRawDataService; startAllTasks passes the result to scheduleJob with job
     * id 802160642.
     */
    public final PendingIntent getRawDataIntent(Context context) {
        Intent intent = new Intent(context, SyncRawDataService.class);
        if (Build.VERSION.SDK_INT >= 31) {
           return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Order of teardown: the three services, every pending job but one, the raw-data job and
     * WorkManager tags, the providers, the sync job, then notification 1.
     */
    public void stopAllTasks(Context context) {
        // Mirrors the check that guards starting these three services in startAllTasks.
        if (!DeviceUtils.isOreoAndTargetSdk26(context)) {
            context.stopService(getConnectivityIntent(context));
            context.stopService(getForegroundIntent(context));
            context.stopService(getDeviceIdleIntent(context));
        }

        // A null JobScheduler skips only this bulk cancel, not the cancelJob calls below.
        JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            List<JobInfo> jobInfoList = scheduler.getAllPendingJobs();
            if (!jobInfoList.isEmpty()) {
                Iterator<JobInfo> iterator = jobInfoList.iterator();
                while (iterator.hasNext()) {
                  int id = iterator.next().getId();
                    // Job 802160647 stays scheduled; ids 802160642 and 802160645 are cancelled
                    // here and again by cancelJob, and cancelling an id no longer pending does
                    // nothing.
                    if (id != 802160647) {
                        scheduler.cancel(id);
                    }
                }
            }
        }

        // Each cancelJob call also cancels the three WorkManager tags, including the daily
        // user-details work that restartDataCollection queued.
        cancelJob(context, 802160642, getRawDataIntent(context));
        DataProviderManager es = DataProviderManager.getInstance();
        Context applicationContext = context.getApplicationContext();
        DataProviderStopper stopper = new DataProviderStopper(applicationContext);
        // Stopping the providers and clearing the DataProviderManager list both happen inside
        // providersLock, so code taking that lock never sees stopped providers still listed.
        synchronized (DataProviderManager.providersLock) {
            stopper.stopAllProviders();
            es.providers.clear();
        }

        cancelJob(context, 802160645, null);
        NotificationManagerCompat.from(context).cancel(1);
    }

    /**
     * Cancels the JobScheduler job for taskCode, then cancels all WorkManager work tagged "27324",
     * "27323" and "27896" whatever taskCode is; a tag with nothing queued is a no-op.
     */
    public void cancelJob(Context context, int taskCode, PendingIntent pendingIntent) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(taskCode);
        ScheduleJobManager jh = ScheduleJobManager.getInstance(context);
        WorkManager.getInstance(jh.context).cancelAllWorkByTag("27324");
        WorkManager.getInstance(jh.context).cancelAllWorkByTag("27323");
        WorkManager.getInstance(jh.context).cancelAllWorkByTag("27896");
    }

    /**
     * Replaces any job with this taskCode by a periodic job for cls with the given network
     * requirement; JobScheduler raises periods below its 15-minute minimum, and the 25 and 60
     * minutes used here are above it.
     */
    public static void scheduleJob(Context context, int taskCode, long interval, Class<?> cls, int jobNetworkType, PendingIntent pendingIntent) {
        JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(taskCode);
            JobInfo.Builder jobInfo = new JobInfo.Builder(taskCode, new ComponentName(context, cls));
            jobInfo.setRequiredNetworkType(jobNetworkType);
            jobInfo.setPeriodic(interval);
            scheduler.schedule(jobInfo.build());
            return;
        }
        // Without a JobScheduler nothing is scheduled and the failure is only logged at ERROR.
        Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "Acme", "activateScheduleTask()", "JobScheduler is Null");
    }

    /**
     * Starts collection only when the configuration allows it (or none is stored) and an access
     * token exists; otherwise it does nothing. SecurityException can come from startService.
     */
    public void startAllTasks(Context context) throws DeadObjectException, SecurityException {
        String rawConfig = SecurePreferences.getInstance(context).getRemoteConfiguration();
        boolean z;
        if (rawConfig != null) {
            z = new RemoteConfig(rawConfig, context).isDataCollectionEnabled();
        } else {
            z = true;
        }
        if (z) {
            if (SecurePreferences.getInstance(context).getAccessToken() != null) {
                if (!DeviceUtils.isOreoAndTargetSdk26(context)) {
                    context.startService(getConnectivityIntent(context));
                    context.startService(getForegroundIntent(context));
                    context.startService(getDeviceIdleIntent(context));
                }

                // 1,500,000 ms is 25 minutes; NETWORK_TYPE_NONE lets DataSyncJobService run
                // without any network, and id 802160642 is the one stopAllTasks cancels through
                // cancelJob.
                scheduleJob(context, 802160642, 1500000, DataSyncJobService.class, JobInfo.NETWORK_TYPE_NONE, getRawDataIntent(context));
                // 3,600,000 ms is one hour for SyncJobService under id 802160645.
                scheduleJob(context, 802160645, 3600000, SyncJobService.class, JobInfo.NETWORK_TYPE_NONE, null);
                restartDataCollection(context);
                SecurePreferences pstore = SecurePreferences.getInstance(context);
                // Notification 1 is removed unless the boolean stored under the
                // lorvivel_sdk_key_im_a_runner key is true; a missing value counts as false.
                if (!pstore.prefs.getBoolean(pstore.context.getString(R.string.lorvivel_sdk_key_im_a_runner), false)) {
                    NotificationManagerCompat.from(context).cancel(1);
                }
            }
        }
    }

    /**
     * Background startService calls are restricted from API 26, so there the coordinator goes
     * through CoordinatorServiceHelper.scheduleJob; older versions start CoordinatorService
     * directly with COORDINATION_ACTION false, matching the false passed to scheduleJob.
     */
    public void startCoordinator(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            CoordinatorServiceHelper.scheduleJob(context, false);
            return;
        }
        Intent iir = new Intent(context, CoordinatorService.class);
        iir.putExtra("com.lorvivel.COORDINATION_ACTION", false);
        context.startService(iir);
    }

    /**
     * Starts coordination, then broadcasts ACTION_COMPLETE_SYNC_CALLED with this app's own package
     * name as EXTRA_PACKAGE; the Intent names no package or component, so any receiver registered
     * for that action gets it.
     */
    public void sendSyncCompleteBroadcast(Context context, String PACKAGE) {
        getInstance();
        CoordinatorServiceHelper.startCoordination(context);
        getInstance();
        Intent intent = new Intent("com.lorvivel.android.ACTION_COMPLETE_SYNC_CALLED");
        intent.putExtra("com.lorvivel.android.EXTRA_PACKAGE", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Sets every listed component, including InternetConnectivityService, explicitly enabled or
     * disabled, which overrides its manifest enabled value until set again; DONT_KILL_APP keeps
     * the running process alive through the change.
     */
    public static void setReceiversEnabled(Context context, boolean enabled) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<Class<?>> receivers = new ArrayList<>(13);
        receivers.add(DeviceStateMonitorReceiver.class);
        receivers.add(ScanRequestReceiver.class);
        receivers.add(GoogleARReceiver.class);
        receivers.add(GoogleLocationReceiver.class);
        receivers.add(GoogleFenceReceiver.class);
        receivers.add(AudioHeadsetBroadcastReceiver.class);
        receivers.add(PowerBroadcastReceiver.class);
        receivers.add(ScreenBroadcastReceiver.class);
        receivers.add(BluetoothBroadcastReceiver.class);
        receivers.add(BluetoothStateReceiver.class);
        receivers.add(InternetConnectivityService.class);
        receivers.add(ScanRequestReceiver.class);
        receivers.add(RunningModeBroadcastReceiver.class);
        int size = receivers.size();
        for (int i = 0; i < size; i++) {
            ComponentName receiverComponent = new ComponentName(context, receivers.get(i));
            int newState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            if (enabled) {
                newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }
            pm.setComponentEnabledSetting(receiverComponent, newState, PackageManager.DONT_KILL_APP);
        }
    }
}
