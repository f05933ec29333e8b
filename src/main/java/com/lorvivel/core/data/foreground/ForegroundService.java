/*
 * Runs a long-lived Android service that keeps collecting device state and sensor data while the
 * user is logged in. When SecurePreferences reports the app in foreground, onCreate posts an
 * ongoing notification with id 23, registers broadcast receivers and starts a fixed set of data
 * providers through DataProviderManager. A content observer on the mobile data setting runs for as
 * long as the user is logged in. DeviceStateReceiver repackages system broadcasts as
 * LOG_DEVICE_STATE intents and posts them to the handler. handleIntent turns those intents into
 * rows stored through DeviceStateCollector, and it also serves the log-all and foreground start or
 * stop requests. onDestroy stops the providers, records the service as off, unregisters everything
 * and starts coordination.
 */
package com.lorvivel.core.data.foreground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.service.BaseService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.core.data.collectors.receivers.AudioHeadsetBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.BluetoothBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.ConnectivityBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.PowerBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.ScreenBroadcastReceiver;
import com.lorvivel.core.data.providers.AwarenessDataProvider;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.data.providers.FenceDataProvider;
import com.lorvivel.core.data.providers.NetworkDiscoveryDataProvider;
import com.lorvivel.core.data.providers.ScanDataProvider;
import com.lorvivel.core.data.providers.ServiceDataProvider;
import com.lorvivel.core.data.providers.StepsDataProvider;
import com.lorvivel.core.data.providers.TransitDataProvider;
import com.lorvivel.core.data.providers.TypedDataProvider;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.internal.AirplaneModeStateRecord;
import com.lorvivel.internal.CoordinatorServiceHelper;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.DataProviderManager;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.WakeupDetector;

import java.util.List;

import org.json.JSONArray;

public class ForegroundService extends BaseService {

    /**
     * The receiver fields stay null until onCreate reaches the foreground branch, and all but the
     * screen receiver are created only on Oreo with target 26; unregisterSafely skips null ones.
     */
    public BroadcastReceiver screenReceiver;
    public BroadcastReceiver deviceStateReceiver;
    public BroadcastReceiver powerReceiver;
    public BroadcastReceiver bluetoothReceiver;
    public BroadcastReceiver connectivityReceiver;
    public BroadcastReceiver audioHeadsetReceiver;
    /**
     * Set once the notification is shown from onCreate or a start request; it makes repeated start
     * requests no-ops and is cleared when a stop request removes the notification.
     */
    public boolean foregroundStarted;
    /**
     * Null when onCreate returned early or skipped the foreground branch, which is why onDestroy
     * checks it before stopping providers.
     */
    public DataProviderManager providerManager;
    public static final int NO_FLAGS = 0;

    /**
     * Callbacks run on the main looper. A value of 1 stores "on" and 0 stores "off", each after
     * broadcasting the network sensor state; any other value, including the -1 used when the
     * setting is missing or the resolver is null, returns without storing anything.
     */
    public ContentObserver mobileDataObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Delegates with a null uri so both callback forms share one body.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            ContentResolver contentResolver = getContentResolver();
            String valueToStore;
            int dataEnabled = -1;
            if (null != contentResolver) {
                dataEnabled = Settings.Global.getInt(contentResolver, "mobile_data", -1);
            }
            if (1 == dataEnabled) {
                SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.network, true);
                valueToStore = "on";
            } else if (0 == dataEnabled) {
                SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.network, false);
                valueToStore = "off";
            } else {
                return;
            }
            DeviceStateCollector.storeState(getApplicationContext(),
                    DeviceStateTableHandler.buildContentValues(getApplication(), "mobileData", valueToStore,
                            Consts.Source.onChange.name()));
        }
    };


    /**
     * Builds the notification shown while the service is in the foreground: tapping it relaunches
     * the app's launch activity in a fresh task, it cannot be swiped away, and it uses the lowest
     * priority.
     */
    public final Notification buildNotification() {
        String packageName = getPackageName();
        // The launch intent is built for this package, and its flags make a tap clear any existing
        // task before the activity starts.
        Intent resultIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        resultIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Notification actions
        String notLabel = String.format(getString(R.string.foreground_notification_label),
                getString(R.string.app_name));

        int currentVersion = Build.VERSION.SDK_INT;

        // The channel id is the app name plus a fixed suffix; the channel created on Oreo and the
        // builder below must use the same id.
        String appNameRunningEnv = getString(R.string.app_name) + " Running channel";

        // The PendingIntent to launch our activity if the user selects
        // this notification
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is used
        // there; older versions use FLAG_UPDATE_CURRENT instead. Request code 0 is shared by every
        // call.
        if (currentVersion >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    resultIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), appNameRunningEnv);
        builder.setSmallIcon(getApplicationInfo().icon);
        builder.setGroupSummary(false);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setGroup("foreground_service");
        builder.setShowWhen(false);

        builder.setContentIntent(pendingIntent);

        // Channels exist only from Oreo on; the channel is created once with low importance, and
        // later calls find it and skip creation.
        if (currentVersion >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);


            // Create the channel for the notification
            if (mNotificationManager != null && mNotificationManager.getNotificationChannel(appNameRunningEnv) == null) {
                NotificationChannel mChannel =
                        new NotificationChannel(
                                appNameRunningEnv,
                                this.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

                // Register the channel with the Notification Manager.
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        // From Nougat the label becomes the inbox summary and the action text its single line;
        // older versions show the same two strings as title and text.
        if (currentVersion >= Build.VERSION_CODES.N) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setSummaryText(notLabel);
            inboxStyle.addLine(getString(R.string.foreground_notification_action_label));
            builder.setStyle(inboxStyle);
        } else {
            builder.setContentTitle(notLabel);
            builder.setContentText(getString(R.string.foreground_notification_action_label));
        }

        return builder.build();
    }

    /**
     * Cancels any notification already posted under id 23, then posts a freshly built one as the
     * foreground notification under the same id, so repeated calls replace rather than stack.
     */
    public final void startForegroundNotification() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(23);
        Notification notification = buildNotification();
        startForeground(23, notification);
    }

    /**
     * Does nothing beyond a quick stop for a logged-out user. Otherwise it always registers the
     * mobile data observer, and only when the app counts as in foreground does it go foreground,
     * register the receivers and start the providers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context appContext = getApplicationContext();
        // On Oreo with target 26 the notification is posted before stopSelf, since Android 8
        // requires a service started with startForegroundService to call startForeground even if
        // it stops at once.
        if (!SecurePreferences.getInstance(this).isLoggedIn()) {
            if (DeviceUtils.isOreoAndTargetSdk26(appContext))
                startForegroundNotification();
            stopSelf();
            return;
        }
        // Registered only for the exact mobile_data setting URI, because descendants are not
        // included; onDestroy unregisters it.
        ContentResolver contentResolver = getContentResolver();
        if (null != contentResolver) {
            contentResolver.registerContentObserver(Settings.Global.getUriFor("mobile_data"), false,
                    mobileDataObserver);
        }
        // Only this branch records the service as on; when it is skipped the service stays in the
        // background with no receivers or providers.
        if (SecurePreferences.getInstance(appContext).isAppInForeground()) {
            startForeground(23, buildNotification());
            foregroundStarted = true;
            DeviceStateCollector.storeState(this,
                    DeviceStateTableHandler.buildContentValues(appContext, "foregroundService", "on",
                            Consts.Source.onChange.name()));


            // The screen receiver is registered on every version, unlike the group below.
            screenReceiver = new ScreenBroadcastReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, filter);
            if (DeviceUtils.isOreoAndTargetSdk26(getApplicationContext())) {
                bluetoothReceiver = new BluetoothBroadcastReceiver();
                IntentFilter bluetoothIntentFilter = new IntentFilter(
                        BluetoothDevice.ACTION_ACL_CONNECTED);
                bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                powerReceiver = new PowerBroadcastReceiver();
                IntentFilter connectPower = new IntentFilter(
                        Intent.ACTION_POWER_CONNECTED);
                connectPower.addAction(Intent.ACTION_POWER_DISCONNECTED);
                // DeviceStateReceiver forwards location provider, boot, shutdown, Wi-Fi,
                // Bluetooth, airplane mode and battery broadcasts to handleIntent through the
                // handler.
                deviceStateReceiver = new DeviceStateReceiver();
                IntentFilter addtionalStates = new IntentFilter(
                        LocationManager.PROVIDERS_CHANGED_ACTION);
                addtionalStates.addAction(Intent.ACTION_SHUTDOWN);
                addtionalStates.addAction(Intent.ACTION_BOOT_COMPLETED);
                addtionalStates.addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED);
                addtionalStates.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                addtionalStates.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                addtionalStates.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                addtionalStates.addAction(Intent.ACTION_BATTERY_LOW);
                addtionalStates.addAction(Intent.ACTION_BATTERY_OKAY);
                audioHeadsetReceiver = new AudioHeadsetBroadcastReceiver();
                IntentFilter audioHeadsetIntentFilter = new IntentFilter(
                        Intent.ACTION_HEADSET_PLUG);
                registerReceiver(bluetoothReceiver, bluetoothIntentFilter);
                registerReceiver(powerReceiver, connectPower);
                registerReceiver(deviceStateReceiver, addtionalStates);
                registerReceiver(audioHeadsetReceiver, audioHeadsetIntentFilter);
                connectivityReceiver = new ConnectivityBroadcastReceiver();
                IntentFilter connectivity = new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(connectivityReceiver, connectivity);
            }

            // Every provider is built with the application context and registered in one call
            // before startProviders, so all of them start together.
            ScanDataProvider scanDataProvider = new ScanDataProvider(getApplicationContext(), DataProvider.DataType.BT_WIFI);
            StepsDataProvider stepsDataProvider = new StepsDataProvider(appContext);
            ServiceDataProvider locationServiceDataProvider = new ServiceDataProvider(appContext, DataProvider.DataType.LOCATION);
            FenceDataProvider fenceDataProvider = new FenceDataProvider(appContext);
            AwarenessDataProvider awarenessDataProvider = new AwarenessDataProvider(appContext);
            TransitDataProvider transitDataProvider = new TransitDataProvider(appContext);

            providerManager = DataProviderManager.getInstance();
            providerManager.registerProviders(scanDataProvider, stepsDataProvider, locationServiceDataProvider,
                    fenceDataProvider, transitDataProvider, awarenessDataProvider,
                    new NetworkDiscoveryDataProvider(appContext), new TypedDataProvider(appContext, DataProvider.DataType.AR));
            providerManager.startProviders();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Providers are stopped first, and the "off" state is recorded even when onCreate never
        // recorded "on".
        if (null != providerManager)
            providerManager.stopProviders();
        DeviceStateCollector.storeState(this,
                DeviceStateTableHandler.buildContentValues(getApplicationContext(), "foregroundService", "off",
                        Consts.Source.onChange.name()));

        ContentResolver contentResolver = getContentResolver();
        if (null != contentResolver) {
            contentResolver.unregisterContentObserver(mobileDataObserver);
        }

        // Coordination starts before the receivers are unregistered.
        CoordinatorServiceHelper.startCoordination(getApplicationContext());

        // Each unregister goes through unregisterSafely, so a receiver that was never created,
        // because of a logged-out start or another Android version, is skipped.
        unregisterSafely(bluetoothReceiver);
        unregisterSafely(screenReceiver);
        unregisterSafely(powerReceiver);
        unregisterSafely(deviceStateReceiver);
        unregisterSafely(audioHeadsetReceiver);
        unregisterSafely(connectivityReceiver);
    }

    /**
     * On every start while the app counts as in foreground, the notification is posted again,
     * whatever foregroundStarted says. START_STICKY asks the system to recreate the service after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Context appCtx = getApplicationContext();

        if (SecurePreferences.getInstance(appCtx).isAppInForeground())
            startForegroundNotification();

        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void handleIntent(Intent intent) {

        // Handles three actions: LOG_DEVICE_STATE with the original action name in an extra,
        // LOG_ALL_DEVICE_STATES, and START_FOREGROUND with an activate_foreground extra. Anything
        // else is ignored.
        if (null != intent && intent.getAction() != null) {

            String intentAction = null;
            if ("com.lorvivel.LOG_DEVICE_STATE".equals(intent.getAction()) && intent.hasExtra("com.lorvivel.EXTRA_ACTION_NAME")) {
                intentAction = intent.getStringExtra("com.lorvivel.EXTRA_ACTION_NAME");
                String attributeName = null;
                String state = null;
                if (null != intentAction) {

                    boolean shouldSendBackgroundLogForce = SecurePreferences.getInstance(getApplicationContext()).shouldSendBackgroundLogForce();
                    // When shouldSendBackgroundLogForce is false, only Wi-Fi state changes are
                    // stored and every other action returns here. When it is true, the full set of
                    // state changes below is handled.
                    if (!shouldSendBackgroundLogForce) {
                        switch (intentAction) {

                            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                                // Only DISABLED and ENABLED broadcast a sensor state; intermediate
                                // values such as enabling leave state null for the store call.
                                switch (wifiState) {

                                    case WifiManager.WIFI_STATE_DISABLED:
                                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, false);
                                        state = "off";
                                        break;
                                    case WifiManager.WIFI_STATE_ENABLED:
                                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, true);
                                        state = "on";
                                        break;
                                }
                                attributeName = "wifiState";
                                DeviceStateCollector.storeState(getApplicationContext(),
                                        DeviceStateTableHandler.buildContentValues(getApplicationContext(), attributeName, state,
                                                Consts.Source.onChange.name()));
                                break;

                        }
                        return;
                    } else {

                        switch (intentAction) {

                            // Records the enabled provider names as a JSON array, for example
                            // ["gps","network"]; if getProviders throws, the list stays null and
                            // "[]" is stored. The location sensor broadcast uses SensorsManager's
                            // own check, not this list.
                            case LocationManager.PROVIDERS_CHANGED_ACTION:
                                LocationManager manager = (LocationManager) getApplicationContext()
                                        .getSystemService(Context.LOCATION_SERVICE);
                                if (null != manager) {
                                    JSONArray jArray = new JSONArray();
                                    List<String> providers = null;
                                    try {
                                        providers = manager.getProviders(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (null != providers && providers.size() > 0) {

                                        for (String provider : providers) {
                                            jArray.put(provider);
                                        }
                                    }
                                    state = jArray.toString();
                                    boolean isLocationEnabled = !SensorsManager.getInstance().isLocationDisconnected(getApplicationContext());
                                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.location, isLocationEnabled);
                                    attributeName = "enabledLocationProviders";
                                }
                                break;

                            case Intent.ACTION_BOOT_COMPLETED:
                            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
                            case Intent.ACTION_SHUTDOWN:

                                attributeName = "device";
                                // Shutdown maps to "off", and both boot actions map to "on" under
                                // the same "device" attribute.
                                state = Intent.ACTION_SHUTDOWN.equals(intentAction) ? "off" : "on";
                                break;
                            case WifiManager.WIFI_STATE_CHANGED_ACTION:

                                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                                switch (wifiState) {

                                    case WifiManager.WIFI_STATE_DISABLED:
                                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, false);
                                        state = "off";
                                        break;
                                    case WifiManager.WIFI_STATE_ENABLED:
                                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, true);
                                        state = "on";
                                        break;
                                }

                                attributeName = "wifiState";
                                break;
                            case BluetoothAdapter.ACTION_STATE_CHANGED:

                                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                                attributeName = "btState";
                                // Only STATE_OFF and STATE_ON broadcast a sensor state; turning
                                // states leave state as it was initialized.
                                switch (btState) {

                                    case BluetoothAdapter.STATE_OFF:
                                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.bluetooth, false);
                                        state = "off";

                                        break;
                                    case BluetoothAdapter.STATE_ON:
                                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.bluetooth, true);
                                        state = "on";
                                        break;
                                }

                                break;
                            // Airplane mode changes are not written to the device state table:
                            // they go through AirplaneModeStateRecord and return early. A sync is
                            // requested only when airplane mode turns off, and nothing happens
                            // without the "state" extra.
                            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                                if (intent.hasExtra("state")) {
                                    boolean airplaneModeOn = intent.getBooleanExtra("state", false);
                                    if (!airplaneModeOn) {
                                        DataCollectionUtils.syncWithServerIfNecessary(getApplicationContext(), true,
                                                SyncSource.SyncAirplaneModeNotActive, null);
                                    }
                                    WakeupDetector.getInstance().onAirplaneModeChanged(getApplicationContext());
                                    AirplaneModeStateRecord.getInstance().insertState(getApplicationContext(), airplaneModeOn,
                                            Consts.Source.onChange);
                                }
                                return;
                            // Any action not matched above, other than a differently cased locked
                            // boot action, returns without storing.
                            default:
                                // the locked boot action is matched regardless of case
                                if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equalsIgnoreCase(intentAction)) {
                                    attributeName = "device";
                                    state = "on";
                                } else {
                                    return;
                                }
                                break;
                        }
                    }
                    // Every case that breaks ends here, so attributeName and state must be set
                    // before breaking; an unmatched action returns in the default case.
                    DeviceStateCollector.storeState(getApplicationContext(),
                            DeviceStateTableHandler.buildContentValues(getApplicationContext(), attributeName, state,
                                    Consts.Source.onChange.name()));

                }
            } else if ("com.lorvivel.LOG_ALL_DEVICE_STATES".equals(intent.getAction())) {
                // log all device states
                DeviceStateCollector.logAllStates(getApplicationContext());
            } else if ("com.lorvivel.START_FOREGROUND".equals(intent.getAction()) && intent.hasExtra("activate_foreground")) {

                // A true value starts the foreground notification only once, because later true
                // values are ignored while foregroundStarted is set.
                boolean startForeground = intent.getBooleanExtra("activate_foreground", false);
                if (startForeground) {
                    if (!foregroundStarted) {
                        foregroundStarted = true;
                        startForegroundNotification();
                        DeviceStateCollector.storeState(this,
                                DeviceStateTableHandler.buildContentValues(getApplicationContext(), "foregroundService", "on",
                                        Consts.Source.onChange.name()));
                    }
                } else {
                    // stop foreground and also cancel notification
                    stopForeground(true);
                    // On a stop request the "off" state is recorded and the flag is cleared before
                    // the version check.
                    DeviceStateCollector.storeState(this,
                            DeviceStateTableHandler.buildContentValues(getApplicationContext(), "foregroundService", "off",
                                    Consts.Source.onChange.name()));
                    foregroundStarted = false;
                    // From Oreo the service stops itself and returns before the extra is removed;
                    // on older versions it keeps running in the background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopSelf();
                        return;
                    }
                }
                // Runs only for a start request or a pre-Oreo stop; the extra is removed from this
                // intent object.
                intent.removeExtra("activate_foreground");
            }
        }
    }

    /**
     * Null receivers are skipped, and an IllegalStateException from unregisterReceiver is
     * swallowed.
     */
    public final void unregisterSafely(BroadcastReceiver receiver) {

        try {
            if (null != receiver)
                unregisterReceiver(receiver);
        } catch (IllegalStateException ignore) {

        }
    }

    /**
     * An inner class so it can reach the service's handler; it is registered only in onCreate's
     * Oreo with target 26 branch.
     */
    public class DeviceStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent i) {

            Context appContext = context.getApplicationContext();
            SecurePreferences secPrefs = SecurePreferences.getInstance(appContext);
            // Broadcasts that arrive after logout are dropped here and never reach handleIntent.
            if (!secPrefs.isLoggedIn())
                return;// if not logged in return and do not trigger storeState

            Intent intent = new Intent();
            intent.setAction("com.lorvivel.LOG_DEVICE_STATE");
            // All extras of the system broadcast are copied, so handleIntent can read values such
            // as EXTRA_WIFI_STATE, and the original action is carried in an extra because the new
            // intent's own action is LOG_DEVICE_STATE.
            intent.putExtras(i);
            intent.putExtra("com.lorvivel.EXTRA_ACTION_NAME", i.getAction());
            // hand the device state intent over to the service's handler
            Message message = handler.obtainMessage();
            message.obj = intent;
            // The work is deferred to the handler instead of being done inside onReceive.
            handler.sendMessage(message);
        }
    }

}
