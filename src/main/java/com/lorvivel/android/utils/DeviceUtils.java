package com.lorvivel.android.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.core.data.providers.BluetoothDataProvider;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.data.providers.WifiDataProvider;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.internal.DataProviderManager;
import com.lorvivel.internal.DatabaseWriteTask;
import com.lorvivel.internal.NetworkCallback;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.SyncManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

public class DeviceUtils {
    /**
     * Falls back to "UnknownVersion" only when the own package cannot be found.
     */
    public static String getAppVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "UnknownVersion";
    }

    /**
     * Returns null when there is no WifiManager or when reading or converting the DHCP gateway
     * throws, for example when getDhcpInfo() gives null.
     */
    public static String getGatewayIp(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

            try {
                int gateway = dhcpInfo.gateway;
                String result = "";
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeInt(gateway);
                dataStream.flush();
                String[] parts = InetAddress.getByAddress(byteStream.toByteArray()).getHostAddress().split("\\.");
                // The gateway int is little-endian, so the octets are joined in reverse order
                for (int i = parts.length-1; i >= 0; i--) {
                    result = result + parts[i];
                    if (i!=0) result = result + ".";
                }

                return result;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the first receiver for the state-alert action that belongs to this app, comparing
     * package names case-insensitively. Returns null when none matches, when the package name is
     * null, or on any failure.
     */
    public static ComponentName getHostLorvivelStateReceiver(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String packageName = applicationInfo != null?applicationInfo.packageName:null;
            List receivers = packageManager.queryBroadcastReceivers(new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT"), 0);
            if(receivers != null && !receivers.isEmpty()) {
                Iterator iterator = receivers.iterator();

                while(iterator.hasNext()) {
                    ResolveInfo resolveInfo = (ResolveInfo)iterator.next();
                    if(resolveInfo.activityInfo.packageName.equalsIgnoreCase(packageName)) {
                        ComponentName component = new ComponentName(context, resolveInfo.activityInfo.name);
                        return component;
                    }
                }
            }

            return null;
        } catch (Exception e) {
            Logger.logException(Logger.getInstance(context).context, Logger.Level.ERROR, Logger.Category.UTILS, "Utils", "getHostLorvivelStateReceiver()", e);
            return null;
        }
    }

    /**
     * Null when the WifiManager or its connection info is missing.
     */
    public static String getWifiMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if(connectionInfo != null) {
                return connectionInfo.getMacAddress();
            }
        }

        return null;
    }

    public static boolean hasStepDetectorSensor(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature("android.hardware.sensor.stepdetector");
    }

    public static boolean isAirplaneModeOn(Context context) {
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        // A missing setting defaults to 0, so it reads as airplane mode off. Only the value 1
        // counts as on.
        return contentResolver == null?false:Settings.Global.getInt(contentResolver, "airplane_mode_on", 0) == 1;
    }

    /**
     * True as soon as one entry is null or "". An empty argument list gives false. The array
     * itself must be non-null.
     */
    public static boolean isAnyEmpty(String... values) {
        String[] array = values;
        int length = values.length;

        for(int i = 0; i < length; ++i) {
            String value = array[i];
            if(TextUtils.isEmpty(value)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isConnectedToRouter(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager != null) {
                // Type 1 is ConnectivityManager.TYPE_WIFI. A null NetworkInfo throws inside the
                // try, so it is logged and reported as false.
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(1);
                return wifiInfo.isConnected();
            }
        } catch (Exception e) {
            Logger.logException(Logger.getInstance(context.getApplicationContext()).context, Logger.Level.ERROR, Logger.Category.UTILS, "com.lorvivel.android.utils.Utils", "isConnectedToRouter()", e);
        }

        return false;
    }

    public static boolean isScreenInteractive(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                return powerManager.isInteractive();
            }
        } catch (Throwable e) { }

        return false;
    }

    public static boolean isMobileDataEnabled(Context context) {
        String methodName = "getMobileDataEnabled";
        // Starts as true, so a failed reflective lookup, including a null ConnectivityManager,
        // reports mobile data as enabled. isNetworkAvailable then sends no network-off broadcast.
        boolean enabled = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Hidden API, reached through reflection
            Class managerClass = Class.forName(connectivityManager.getClass().getName());
            Method method = managerClass.getDeclaredMethod(methodName);
            method.setAccessible(true);
            enabled = (Boolean)method.invoke(connectivityManager);
        } catch (Exception e) {
            return enabled;
        }

        return enabled;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean available = networkInfo != null && networkInfo.isConnected();
                // Only on a missing connection are sensor states broadcast, and only as off.
                // Nothing here ever broadcasts them as on.
                if (!available) {
                    if(!isWifiOn(context)) {
                        SensorsManager.getInstance().broadcastSensorState(context.getApplicationContext(), SensorType.wifi, false);
                    }

                    if (!isMobileDataEnabled(context)) {
                        SensorsManager.getInstance().broadcastSensorState(context.getApplicationContext(), SensorType.network, false);
                    }
                }

                return available;
            }

            return false;
        } catch (Exception e) {
            if (context != null) {
                Logger.logException(Logger.getInstance(context.getApplicationContext()).context, Logger.Level.ERROR, Logger.Category.UTILS, "com.lorvivel.android.utils.Utils", "isNetworkAvailable()", e);
            }

            return false;
        }
    }

    public static boolean isOreoAndTargetSdk26(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
            // True only when the app targets 26 or higher and also runs on 26 or higher.
            boolean targets26 = applicationInfo != null && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O; //26
            if (targets26) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; //26
            }
        } catch (Exception e) {
            Logger.logException(Logger.getInstance(context).context, Logger.Level.ERROR, Logger.Category.UTILS, "Utils", "isOreoAndSDKTarget26", e);
        }

        return false;
    }

    public static void updateBatteryLevel(Context context) {
        // A null receiver returns the sticky battery intent without registering anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if(batteryIntent != null) {
            int level = batteryIntent.getIntExtra("level", -1);
            int scale = batteryIntent.getIntExtra("scale", -1);
            // Skips a missing extra (-1) and a zero scale, which avoids dividing by zero. Level 45
            // on scale 100 stores 0.45.
            if(level >= 0 && scale > 0) {
                SecurePreferences store = SecurePreferences.getInstance(context);
                float batteryLevel = (float)level / (float)scale;
                store.prefs.edit().putFloat("com.lorvivel.android.KEY_BATTERY_LEVEL", batteryLevel).commit();
            }
        }
    }

    public static SyncSource getSyncSource(Intent intent) {
        if (intent == null) {
            return SyncSource.ErrorCantExtractSource;
        }

        try {
            // The source travels as its enum ordinal, so sender and receiver need the same
            // constant order. A negative or too-large index throws and falls back to
            // ErrorCantExtractSource.
            int sourceIndex = intent.getIntExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", SyncSource.ErrorCantExtractSource.ordinal());
            return SyncSource.values()[sourceIndex];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SyncSource.ErrorCantExtractSource;
    }

    public static boolean isWifiOn(Context context) {
        try {
            // getInt without a default throws when the setting is absent, which is reported as
            // off. Any non-zero value counts as on.
            return Settings.Global.getInt(context.getContentResolver(), "wifi_on") != 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void collectDataWithSync(Context context, SyncSource syncSource) {
        // The location sync is requested before anything else and regardless of the remote
        // blacklist.
        DataProviderManager.getInstance().syncProvider(true, DataProvider.DataType.LOCATION, syncSource);
        final Context wifiContext = context;
        final SyncSource wifiSource = syncSource;
        NetworkCallback wifiCallback = new NetworkCallback() {
            @Override
            public void onStart() {
                // The remote configuration is read again when the callback fires, so a blacklist
                // change made after collection started is still honored.
                RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(wifiContext).getRemoteConfiguration(),  wifiContext);
                if(remoteConfig.isNotInSyncBlackList("wifi")) {
                    SyncManager.getInstance().startSync(wifiContext, true, wifiSource, new SyncType[]{SyncType.WIFI, SyncType.SILENT_PUSH_A_POINTS});
                }

            }

            @Override
            public void onError(int code, String message) {
                Logger.log(wifiContext, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, "Utils", "dataCollectionWithSync", message);
            }
        };

        DataProvider.DataType wifiType = DataProvider.DataType.WIFI;
        WifiDataProvider wifiProvider = new WifiDataProvider(wifiContext, wifiType);
        wifiProvider.listener = wifiCallback;
        final Context btContext = context;
        final SyncSource btSource = syncSource;
        NetworkCallback btCallback = new NetworkCallback() {
            @Override
            public void onStart() {
                // Bluetooth results push only SILENT_PUSH_A_POINTS. The Wi-Fi path also syncs
                // WIFI.
                SyncManager.getInstance().startSync(btContext, true, btSource, new SyncType[]{SyncType.SILENT_PUSH_A_POINTS});
            }

            @Override
            public void onError(int code, String message) {
                Logger.log(btContext, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, "Utils", "dataCollectionWithSync", message);
            }
        };

        DataProvider.DataType btType = DataProvider.DataType.BLUETOOTH;
        BluetoothDataProvider btProvider = new BluetoothDataProvider(btContext, btType);
        btProvider.listener = btCallback;
        String remoteConfiguration = SecurePreferences.getInstance(context).getRemoteConfiguration();
        // Each provider is checked against its own blacklist key ("wifi" or "bt"), and collects
        // only with a non-null context that DataProviderManager allows.
        if(new RemoteConfig(remoteConfiguration, context).isNotInSyncBlackList("wifi")) {
            if (wifiProvider.context != null && DataProviderManager.isAllowed(wifiProvider.context)) {
                wifiProvider.collect(true);
            }
        }

        remoteConfiguration = SecurePreferences.getInstance(context).getRemoteConfiguration();
        if(new RemoteConfig(remoteConfiguration, context).isNotInSyncBlackList("bt")) {
            if (btProvider.context != null && DataProviderManager.isAllowed(btProvider.context)) {
                btProvider.collect(true);
            }
        }
    }

    public static void setForegroundEnabled(boolean enabled, Context context) {
        Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction("com.lorvivel.START_FOREGROUND");
        intent.putExtra("activate_foreground", enabled);
        if(enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //26
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.stopService(intent);
        }

        // The state change is written to the database on a new thread, off the caller's thread.
        ContentValues values = DeviceStateTableHandler.buildContentValues(context, "foregroundFeature", String.valueOf(enabled), Consts.Source.onChange.name());
        DatabaseWriteTask task = new DatabaseWriteTask(context.getApplicationContext(), values);
        (new Thread(task)).start();
    }
}
