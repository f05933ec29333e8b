/*
 * Reads the device's current connectivity, audio, radio, location, battery, display, power,
 * permission, carrier and storage state, and turns each reading into a ContentValues row built by
 * DeviceStateTableHandler.buildContentValues from a state name, a string value and a source name.
 * Each collectX method first asks a freshly built RemoteConfig whether its state name is outside
 * the collector blacklist and returns null if it is not. When update is true, the row is also
 * written through storeState. logAllStates records charging, screen and airplane state to their
 * own records, then gathers the other rows with update false, drops the nulls and inserts the rest
 * in one batch. It then stores a storage-size row and stamps the run time in SecurePreferences;
 * buildFileInfo and listFilesRecursively serve only that storage row.
 */
package com.lorvivel.android.utils;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.core.os.BuildCompat;
import androidx.core.os.ConfigurationCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.BaseChannelsDSContract;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.database.LorvivelDatabaseHelper;
import com.lorvivel.android.database.SourcedStateTableHandler;
import com.lorvivel.internal.AirplaneModeStateRecord;
import com.lorvivel.internal.ChargingStateRecord;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.GsmCarrierInfo;
import com.lorvivel.internal.CarrierInfo;
import com.lorvivel.internal.NetworkOperatorInfo;
import com.lorvivel.internal.ScreenStateTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so calls share no in-memory state here; what they share
 * is the stored remote configuration, the preferences and the database tables.
 */
public class DeviceStateCollector {

    /**
     * Returns null when "telephonyServiceState" is blacklisted, when there is no
     * ConnectivityManager, or when building the JSON throws. Unlike the other collectors, it tags
     * the row with the caller's source rather than a fixed continuous source.
     */
    public static ContentValues collectTelephonyState(Context context, Consts.Source source, boolean update) {

        // The RemoteConfig is rebuilt from the stored configuration on each call, so a blacklist
        // change saved to preferences applies from the next collection on.
        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        // isNotInCollectorsBlackList returns true when collection is allowed, so the negated check
        // means this state is blocked and no row is produced.
        if (!remoteConfig.isNotInCollectorsBlackList("telephonyServiceState"))
            return null;

        final Context appContext = context.getApplicationContext();
        JSONObject currPhoneData;
        ConnectivityManager cm = (ConnectivityManager) appContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return null;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        try {
            currPhoneData = new JSONObject();
            // An active network alone is not enough: DeviceUtils must also report the network as
            // available or mobile data as enabled, or the state is recorded as outOfService.
            if (activeNetwork != null
                    && (DeviceUtils.isNetworkAvailable(appContext) || DeviceUtils.isMobileDataEnabled(appContext))) {
                currPhoneData.put("serviceState", "inService");
                currPhoneData.put("type", activeNetwork.getTypeName());
                // The extra info can be null or empty, and it is then written as is; otherwise
                // double quotes are stripped, so a value of "\"home\"" is stored as home.
                String operator = activeNetwork.getExtraInfo();
                if (!TextUtils.isEmpty(operator))
                    operator = operator.replace("\"", "");
                currPhoneData.put("operatorName", operator);
                currPhoneData.put("roaming", activeNetwork.isRoaming());

            } else {
                // The out-of-service JSON has no type or operatorName keys, and roaming is fixed
                // to false, so readers must not expect those keys here.
                currPhoneData.put("serviceState", "outOfService");
                currPhoneData.put("roaming", false);
            }

            //background data restriction status
            currPhoneData.put("background_data", getBackgroundDataStatus(cm));

            // The value column holds the whole JSON text, for example
            // {"serviceState":"outOfService","roaming":false,"background_data":"..."}.
            ContentValues state = DeviceStateTableHandler.buildContentValues(context, "telephonyServiceState",
                    currPhoneData.toString(), source.name());
            // With update false, the caller receives the row without it being stored; logAllStates
            // relies on this to insert all rows in one batch.
            if (update)
                storeState(appContext, state);
            return state;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike the other collectors, the audio service is looked up on the passed context. A null
     * service stores "unknown", and any Throwable is logged and yields null.
     */
    public static ContentValues collectMusicState(Context context, boolean update) {

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        if (!remoteConfig.isNotInCollectorsBlackList("music"))
            return null;

        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String musicLogValue = "unknown";
            if (audio != null)
                musicLogValue = (audio.isMusicActive() ? "true" : "false");
            else
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                        Logger.Type.DEFAULT, "DeviceStateLogger", "isMusicActive()", "audio is null");
            ContentValues state = DeviceStateTableHandler.buildContentValues(context, "music",
                    musicLogValue, Consts.Source.continuous.name());
            if (update)
                storeState(context, state);
            return state;
        } catch (Throwable e1) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                    Logger.Type.DEFAULT, "DeviceStateLogger", "isMusicActive()", "Throwable:" + e1.getMessage());
        }

        return null;
    }

    /**
     * Stores the charge level as a fraction, not a percentage; returns null when no battery intent
     * is available.
     */
    public static ContentValues collectBatteryState(Context context, boolean update) {

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        if (!remoteConfig.isNotInCollectorsBlackList("battery"))
            return null;

        final Context appContext = context.getApplicationContext();
        // Calling registerReceiver with a null receiver returns the last sticky
        // ACTION_BATTERY_CHANGED intent without registering anything, so there is nothing to
        // unregister afterwards.
        Intent batteryStatus = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Both extras are cast to float before dividing so that integer division does not
            // truncate: level 45 with scale 100 gives 0.45, which is stored as "0.45".
            float batteryPCT = (float) level / (float) scale;

            ContentValues state = DeviceStateTableHandler.buildContentValues(context, "battery",
                    String.valueOf(batteryPCT), Consts.Source.continuous.name());
            if (update)
                storeState(appContext, state);
            return state;
        }
        return null;
    }

    public static ContentValues collectBluetoothState(Context context, boolean update) {

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        if (!remoteConfig.isNotInCollectorsBlackList("btState"))
            return null;

        final Context appContext = context.getApplicationContext();
        //bluetooth state
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter produces no row at all rather than an "unknown" row.
        if (bluetoothAdapter == null) // Device does not support Bluetooth
            return null;

        String bluetoothLogValue = "unknown";
        int btState = bluetoothAdapter.getState();

        // Transitional states are folded into the state they are heading to; any other adapter
        // state leaves the value at "unknown".
        switch (btState) {
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                bluetoothLogValue = "off";
                break;
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_ON:
                bluetoothLogValue = "on";
                break;
        }
        ContentValues state = DeviceStateTableHandler.buildContentValues(context, "btState",
                bluetoothLogValue, Consts.Source.continuous.name());
        if (update)
            storeState(appContext, state);
        return state;
    }

    public static ContentValues collectLocationProviders(Context context, boolean update) {

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        if (!remoteConfig.isNotInCollectorsBlackList("enabledLocationProviders"))
            return null;

        final Context appContext = context.getApplicationContext();
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null)
            return null;

        JSONArray providersArray = new JSONArray();
        List<String> providers = null;

        try {
            // getProviders(true) lists only enabled providers. A failure here is swallowed and
            // leaves providers null.
            providers = locationManager.getProviders(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (providers != null && providers.size() > 0)
            for (String p : providers)
                providersArray.put(p);

        // A row is stored even when no provider is enabled or the lookup failed, with the value
        // "[]"; otherwise it is a JSON array such as ["gps","network"].
        ContentValues state = DeviceStateTableHandler.buildContentValues(context, "enabledLocationProviders",
                providersArray.toString(), Consts.Source.continuous.name());
        if (update)
            storeState(appContext, state);
        return state;
    }

    public static ContentValues collectWifiState(Context context, boolean update) {

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        if (!remoteConfig.isNotInCollectorsBlackList("wifiState"))
            return null;

        final Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) // Device does not support Wifi
            return null;

        String wifiLogValue = "unknown";
        int wifiState = wifiManager.getWifiState();

        // As with Bluetooth, DISABLING counts as off and ENABLING as on; WIFI_STATE_UNKNOWN or any
        // other value stays "unknown".
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_DISABLING:
                wifiLogValue = "off";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
            case WifiManager.WIFI_STATE_ENABLING:
                wifiLogValue = "on";
                break;
        }

        ContentValues state = DeviceStateTableHandler.buildContentValues(context, "wifiState",
                wifiLogValue, Consts.Source.continuous.name());
        if (update)
            storeState(appContext, state);
        return state;
    }

    public static ContentValues collectRingerMode(Context context, boolean update) {

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        if (!remoteConfig.isNotInCollectorsBlackList("ringerMode"))
            return null;

        final Context appContext = context.getApplicationContext();
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // A ringer mode outside the three handled cases is stored as an empty string, not
        // "unknown".
        String ringerModeLogValue = "";
        if (audioManager != null) {
            int ringerMode = audioManager.getRingerMode();
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_NORMAL:
                    ringerModeLogValue = "normal";
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    ringerModeLogValue = "silent";
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    ringerModeLogValue = "vibrate";
                    break;
            }
            ContentValues state = DeviceStateTableHandler.buildContentValues(context, "ringerMode",
                    ringerModeLogValue, Consts.Source.continuous.name());
            if (update)
                storeState(context, state);
            // Unlike the collectors that return early on a missing service, this one logs and
            // falls through to the null return below when the AudioManager is absent.
            return state;
        } else
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                    Logger.Type.DEFAULT, "DeviceStateLogger", "logRingerMode()", "audio is null");

        return null;
    }

    public static ContentValues collectScreenOrientation(Context context, boolean update) {

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        if (!remoteConfig.isNotInCollectorsBlackList("screenOrientation"))
            return null;

        try {
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if (window != null) {
                // Only ROTATION_0 is written as portrait; ROTATION_90, ROTATION_180 and
                // ROTATION_270 are all written as landscape.
                boolean portrait = window.getDefaultDisplay().getRotation() == Surface.ROTATION_0;

                ContentValues state = DeviceStateTableHandler.buildContentValues(context, "screenOrientation",
                        portrait ? "portrait" : "landscape", Consts.Source.continuous.name());
                if (update)
                    storeState(context, state);
                return state;
            } else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                        Logger.Type.DEFAULT, "DeviceStateLogger", "logScreenOrientation()", "windowService is null");
            }
        } catch (Throwable e1) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                    Logger.Type.DEFAULT, "DeviceStateLogger", "logScreenOrientation()", "Throwable:" + e1.getMessage());
        }

        return null;
    }

    public static ContentValues collectSoundMode(Context context, boolean update) {

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        if (!remoteConfig.isNotInCollectorsBlackList("soundMode"))
            return null;

        final Context appCtx = context.getApplicationContext();
        AudioManager audioManager = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager on the application context ends the call with null; the value
        // itself is then read from a second lookup on the passed context.
        if (audioManager == null) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                    Logger.Type.DEFAULT, "DeviceStateLogger", "logSoundMode()", "audio is null");
            return null;
        }

        // The value stays "unknown" only if the second lookup returns null; a mode matched by none
        // of the cases is stored as an empty string.
        String soundModeLogValue = "unknown";

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            soundModeLogValue = "";
            int audioMode = audioManager.getMode();
            switch (audioMode) {
                case AudioManager.MODE_IN_CALL:
                    soundModeLogValue = "call";
                    break;
                case AudioManager.MODE_IN_COMMUNICATION:
                    soundModeLogValue = "communication";
                    break;
                case AudioManager.MODE_NORMAL:
                    soundModeLogValue = "normal";
                    break;
                case AudioManager.MODE_RINGTONE:
                    soundModeLogValue = "ringtone";
                    break;
            }
        } else
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                    Logger.Type.DEFAULT, "DeviceStateLogger", "logSoundMode()", "audioManager is null");

        ContentValues state = DeviceStateTableHandler.buildContentValues(context, "soundMode",
                soundModeLogValue, Consts.Source.continuous.name());
        if (update)
            storeState(context, state);
        return state;
    }

    /**
     * Returns a label for the background-data restriction and never returns null. On API 24 and
     * later, the restriction status is only queried for a metered active network; an unmetered
     * network and no network both give the same fixed label. An unknown future status code c is
     * reported as "NEW RESTRICTION ID c", so a code of 4 becomes "NEW RESTRICTION ID 4".
     */
    public static String getBackgroundDataStatus(@NonNull ConnectivityManager connectivityManager) {
        String backgroundData = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager)) {
                int restrictBackgroundStatus = ConnectivityManagerCompat.getRestrictBackgroundStatus(connectivityManager);
                switch (restrictBackgroundStatus) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        backgroundData = "RESTRICT_BACKGROUND_STATUS_DISABLED";
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED: //Data Saver is on and app has allowed background metered data
                        backgroundData = "RESTRICT_BACKGROUND_STATUS_WHITELISTED";
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED: //Data Saver is on and app is NOT whitelisted
                        backgroundData = "RESTRICT_BACKGROUND_STATUS_ENABLED";
                        break;
                    default:
                        backgroundData = "NEW RESTRICTION ID " + restrictBackgroundStatus;
                }

            } else {
                backgroundData = "NOT METERED NETWORK OR NO CONNECTION";
            }
        } else {
            // below API 24, check whether the active network is connected instead
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                backgroundData = activeNetwork.isConnected() ? "RESTRICT_BACKGROUND_STATUS_DISABLED" : "RESTRICT_BACKGROUND_STATUS_ENABLED";
            } else {
                backgroundData = "NOT METERED NETWORK OR NO CONNECTION";
            }

        }
        return backgroundData;
    }

    /**
     * Reports only wired headsets via isWiredHeadsetOn. A null AudioManager stores "unknown", and
     * a Throwable yields null.
     */
    public static ContentValues collectEarphonesState(Context context, boolean update) {

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        if (!remoteConfig.isNotInCollectorsBlackList("earphones"))
            return null;

        try {
            final Context appContext = context.getApplicationContext();

            AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            String earphonesLogValue = "unknown";
            if (audio != null)
                earphonesLogValue = audio.isWiredHeadsetOn() ? "connected" : "disconnected";
            else
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                        Logger.Type.DEFAULT, "DeviceStateLogger", "isEarphonesConnected()", "audio is null");


            ContentValues state = DeviceStateTableHandler.buildContentValues(context, "earphones",
                    earphonesLogValue, Consts.Source.continuous.name());
            if (update)
                storeState(appContext, state);
            return state;
        } catch (Throwable e1) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                    Logger.Type.DEFAULT, "DeviceStateLogger", "isEarphonesConnected()", "Throwable:" + e1.getMessage());
        }

        return null;
    }

    /**
     * Runs one full collection pass. The charging, screen and airplane records are written first,
     * outside the device_state blacklist check. The remaining rows are gathered with update false
     * and inserted together. The storage row and the preference timestamp follow, and these also
     * run when device_state is blacklisted.
     */
    public static void logAllStates(Context context) {

        DeviceStateMonitor dsm = DeviceStateMonitor.getInstance(context);

        // The charging flag is read from the DeviceStateMonitor singleton's cached state rather
        // than queried fresh, and it is mapped to the on or off enum for the sourced-state record.
        BaseChannelsDSContract.State stateStatus = dsm.state.isCharging ? BaseChannelsDSContract.State.on :
                BaseChannelsDSContract.State.off;

        ChargingStateRecord.getInstance().recordState(context,
                SourcedStateTableHandler.buildValues(context, stateStatus, Consts.Source.continuous));
        ScreenStateTable.getInstance().insertState(context, DeviceUtils.isScreenInteractive(context),
                Consts.Source.continuous);
        AirplaneModeStateRecord.getInstance().insertState(context, DeviceUtils.isAirplaneModeOn(context),
                Consts.Source.continuous);

        final Context appContext = context.getApplicationContext();
        ContentValues state;
        // Each collector's result is appended even when it is null, so the list can hold nulls
        // until the cleanup loop after the block.
        ArrayList<ContentValues> statesList = new ArrayList<>();

        RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);

        // When device_state is blacklisted, only a log line is written. statesList stays empty,
        // and insertAll below still runs with it.
        if (!remoteConfig.isNotInCollectorsBlackList("device_state")) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                    Logger.Type.DEFAULT, "DeviceStateLogger", "logAllStates()", "Doesn't collect state logs according to collector black list");
        } else {

            //Location providers
            state = collectLocationProviders(appContext, false);
            statesList.add(state);

            //Bluetooth
            state = collectBluetoothState(appContext, false);
            statesList.add(state);

            //Battery level
            state = collectBatteryState(appContext, false);
            statesList.add(state);

            //Mobile Data
            if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                    .isNotInCollectorsBlackList("mobileData")) {
                // Defaults to -1 when the content resolver is missing or the global "mobile_data"
                // setting is absent, and that case falls to the default branch and gives no row.
                int mobileDataLogValue = -1;
                ContentResolver contentResolver = appContext.getApplicationContext().getContentResolver();
                if (contentResolver != null)
                    mobileDataLogValue = Settings.Global.getInt(contentResolver,
                            "mobile_data", -1);

                //value must be 'on' or 'off'
                String value;
                // Only the setting values 1 and 0 give a row, written as on and off; any other
                // value sets state to null, so no row is stored.
                switch (mobileDataLogValue) {
                    case 1:
                        value = "on";
                        state = DeviceStateTableHandler.buildContentValues(appContext, "mobileData",
                                value, Consts.Source.continuous.name());
                        break;
                    case 0:
                        value = "off";
                        state = DeviceStateTableHandler.buildContentValues(appContext, "mobileData",
                                value, Consts.Source.continuous.name());
                        break;
                    default:
                        state = null;
                        break;
                }
            } else {
                state = null;
            }

            statesList.add(state);

            //Telephony service state
            state = collectTelephonyState(appContext, Consts.Source.continuous, false);
            statesList.add(state);

            //Power state
            state = new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                    .isNotInCollectorsBlackList("device") ?
                    DeviceStateTableHandler.buildContentValues(appContext, "device", "on", Consts.Source.continuous.name()) : null;
            statesList.add(state);

            //Ringer mode (mode, not push notifications)
            state = collectRingerMode(appContext, false);
            statesList.add(state);

            //Sound mode
            state = collectSoundMode(appContext, false);
            statesList.add(state);

            //Wired headphones state
            state = collectEarphonesState(appContext, false);
            statesList.add(state);

            //whether music is playing
            state = collectMusicState(appContext, false);
            statesList.add(state);

            //Screen orientation
            state = collectScreenOrientation(appContext, false);
            statesList.add(state);

            //Device language
            if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                    .isNotInCollectorsBlackList("deviceLanguage")) {
                // state is reset before the try, so a Throwable or an empty locale string leaves
                // null rather than the previous collector's row.
                state = null;
                String deviceLanguage = "";
                //getting device language
                try {
                    Configuration config = appContext.getResources().getConfiguration();
                    // Uses the first locale in the configuration's list, in Locale.toString form,
                    // for example en_US.
                    deviceLanguage = ConfigurationCompat.getLocales(config).get(0).toString();
                    if (!deviceLanguage.isEmpty())
                        state = DeviceStateTableHandler.buildContentValues(appContext, "deviceLanguage",
                                deviceLanguage, Consts.Source.continuous.name());
                } catch (Throwable e) {
                    Logger.log(appContext.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                            Logger.Type.DEFAULT, "DeviceStateLogger", "logDeviceLanguage()", "Throwable:" + e.getMessage());
                }
            } else {
                state = null;
            }
            statesList.add(state);

            //Keyboard language
            try {
                if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                        .isNotInCollectorsBlackList("keyboardLanguage")) {
                    // Resetting here keeps the previous row out of the list if no subtype locale
                    // is found.
                    state = null;
                    InputMethodManager im = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    StringBuilder builder = new StringBuilder();

                    if (im != null) {
                        if (im.getCurrentInputMethodSubtype() != null) {
                            // The current subtype's locale comes first and the last-used subtype's
                            // locale follows after a comma, for example "en_US,fr_FR"; an empty
                            // locale is skipped.
                            String currCurrCol = im.getCurrentInputMethodSubtype().getLocale();
                            if (!currCurrCol.isEmpty())
                                builder.append(currCurrCol);
                        }
                        if (im.getLastInputMethodSubtype() != null) {
                            String currPcurrCol = im.getLastInputMethodSubtype().getLocale();
                            if (!currPcurrCol.isEmpty())
                                builder.append(",").append(currPcurrCol);
                        }
                        //in case strings to append were not null (or empty)
                        if (!builder.toString().isEmpty())
                            state = DeviceStateTableHandler.buildContentValues(appContext, "keyboardLanguage",
                                    builder.toString(), Consts.Source.continuous.name());
                    }
                } else {
                    state = null;
                }
            } catch (Throwable e) {
                Logger.log(appContext.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                        Logger.Type.DEFAULT, "DeviceStateLogger", "logKeyboardLanguages()", "Throwable:" + e.getMessage());
                state = null;
            }
            statesList.add(state);

            //Is the app currently set as ignoring the optimizations to work when idle
            try {
                // The API 23 check is needed because PowerManager.isIgnoringBatteryOptimizations
                // does not exist on earlier releases; on older releases, the row is null.
                if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                        .isNotInCollectorsBlackList("ignoringBatteryOptimization")
                        && Build.VERSION.SDK_INT >= 23) { //API 23
                    state = null;
                    // The query uses this app's own package name, so the row says whether this app
                    // is exempt from battery optimization, as on or off.
                    Context applicationContext = appContext.getApplicationContext();
                    PowerManager pm = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        String packageName = applicationContext.getPackageName();
                        boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
                        state = DeviceStateTableHandler.buildContentValues(appContext, "ignoringBatteryOptimization",
                                isIgnoringOptimizations ? "on" : "off", Consts.Source.continuous.name());
                    }
                } else {
                    state = null;
                }
            } catch (Throwable e) {
                Logger.log(appContext.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                        Logger.Type.DEFAULT, "DeviceStateLogger", "logBatteryOptimizationState()", e.getMessage());
                state = null;
            }
            statesList.add(state);

            //Device power save mode
            if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                    .isNotInCollectorsBlackList("devicePowerSaveMode")
                    && Build.VERSION.SDK_INT >= 23) { //API 23
                PowerManager powerManager = (PowerManager) appContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                state = powerManager != null ?
                        DeviceStateTableHandler.buildContentValues(appContext, "devicePowerSaveMode",
                                powerManager.isPowerSaveMode() ? "on" : "off", Consts.Source.continuous.name()) : null;
            } else {
                state = null;
            }
            statesList.add(state);

            //Device Idle Mode
            try {
                if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                        .isNotInCollectorsBlackList("deviceIdle")
                        && Build.VERSION.SDK_INT >= 23) { //API 23
                    state = null;
                    PowerManager pm = (PowerManager) appContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        // isDeviceIdleMode is also an API 23 method, which the version check above
                        // guards.
                        boolean isDeviceIdleMode = pm.isDeviceIdleMode();
                        state = DeviceStateTableHandler.buildContentValues(appContext, "deviceIdle",
                                isDeviceIdleMode ? "on" : "off", Consts.Source.continuous.name());
                    }
                } else {
                    state = null;
                }
            } catch (Throwable e) {
                Logger.log(appContext.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                        Logger.Type.DEFAULT, "DeviceStateLogger", "logDeviceIdleMode()", e.getMessage());
                state = null;
            }
            statesList.add(state);

            //Location permission granted
            //On Android 10+ "in_use" when fine location is granted without background location
            if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                    .isNotInCollectorsBlackList("locationPermissionGranted")) {
                // Stored as the string "true" or "false" taken from the fine-location check; the
                // value may be refined below.
                String fineLocationPermissionState = String.valueOf((ActivityCompat.checkSelfPermission
                        (appContext.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED));
                // The BuildCompat check also admits preview builds that report a lower SDK_INT. On
                // those releases, fine location granted without background location is recorded as
                // "in_use": for example, fine granted and background denied gives "in_use", and
                // both granted stays "true".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || BuildCompat.isAtLeastQ()) {

                    boolean isInUse = fineLocationPermissionState.equals("true") &&
                            ActivityCompat.checkSelfPermission
                                    (appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED;

                    if (isInUse)
                        fineLocationPermissionState = "in_use";
                }
                state = DeviceStateTableHandler.buildContentValues(appContext, "locationPermissionGranted",
                        fineLocationPermissionState, Consts.Source.continuous.name());
            } else {
                state = null;
            }
            statesList.add(state);

            //Wifi State
            state = collectWifiState(appContext, false);
            statesList.add(state);

            //Carriers Information state
            try {
                if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                        .isNotInCollectorsBlackList("carrierInfo")) {
                    Context applicationContext = appContext.getApplicationContext();
                    // The telephony service is cast and used without a null check; any Throwable
                    // in this block, including one from a missing service, leaves the row null
                    // through the catch below.
                    int cellType = ((TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
                    CarrierInfo carrierInfo;

                    // The phone type chooses the CarrierInfo variant that builds the JSON: CDMA
                    // uses NetworkOperatorInfo, GSM uses GsmCarrierInfo, and any other type uses
                    // the base CarrierInfo.
                    switch (cellType) {
                        case TelephonyManager.PHONE_TYPE_CDMA:
                            carrierInfo = new NetworkOperatorInfo(applicationContext.getApplicationContext());
                            break;
                        case TelephonyManager.PHONE_TYPE_GSM:
                            carrierInfo = new GsmCarrierInfo(applicationContext.getApplicationContext());
                            break;
                        default:
                            carrierInfo = new CarrierInfo(applicationContext.getApplicationContext());
                            break;
                    }
                    state = DeviceStateTableHandler.buildContentValues(appContext, "carrierInfo",
                            carrierInfo.toJson().toString(), Consts.Source.continuous.name());
                } else {
                    state = null;
                }
            } catch (Throwable e) {
                state = null;
            }
            statesList.add(state);

            //Notifications granted
            if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                    .isNotInCollectorsBlackList("notifications")) {

                Context applicationContext = appContext.getApplicationContext();
                String value;
                // Starts from the app-level switch; on API 28 and later, a single blocked channel
                // group forces the result to off, and the loop stops at that group.
                boolean areNotificationsEnabled = NotificationManagerCompat.from(applicationContext).areNotificationsEnabled();
                // A blocked channel group turns notifications off (API 28+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    NotificationManager mNotificationManager =
                            (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (null != mNotificationManager) {

                        for (NotificationChannelGroup group : mNotificationManager.getNotificationChannelGroups()) {
                            areNotificationsEnabled = areNotificationsEnabled && !group.isBlocked();
                            if (!areNotificationsEnabled) {
                                break;
                            }
                        }

                    }
                }
                if (!areNotificationsEnabled)
                    value = "no permission granted";
                else {
                    // With notifications enabled, the default label applies unless a channel scan
                    // on API 26 and later finds a blocked or silent channel.
                    value = "sound and alert permissions";
                    //Channel importance is only available on API 26+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager mNotificationManager =
                                (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (null != mNotificationManager) {
                            // The scan stops at the first channel whose importance is NONE or LOW,
                            // so channel order decides the label when both exist: for importances
                            // [DEFAULT, LOW, NONE], the result is "alert Permission Granted".
                            for (NotificationChannel channel : mNotificationManager.getNotificationChannels()) {
                                int importance = channel.getImportance();
                                // A channel with importance NONE is blocked
                                if (importance == NotificationManager.IMPORTANCE_NONE) {
                                    value = "no permission granted";
                                    break;
                                }
                                // A channel with importance LOW shows silently
                                if (importance == NotificationManager.IMPORTANCE_LOW) {
                                    value = "alert Permission Granted";
                                    break;
                                }
                            }
                        }
                    }
                }

                state = DeviceStateTableHandler.buildContentValues(appContext, "notifications",
                        value, Consts.Source.continuous.name());
            } else {
                state = null;
            }
            statesList.add(state);


            //Carrier Info Country
            try {
                if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                        .isNotInCollectorsBlackList("carrierInfoCountry")) {
                    state = null;
                    TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        // Reads the SIM's country code, for example "us". An empty code is stored
                        // as is, and only a missing TelephonyManager or a Throwable gives null.
                        String networkCountryIso = telephonyManager.getSimCountryIso();
                        state = DeviceStateTableHandler.buildContentValues(appContext.getApplicationContext(), "carrierInfoCountry",
                                networkCountryIso, Consts.Source.continuous.name());
                    }
                } else {
                    state = null;
                }
            } catch (Throwable e) {
                state = null;
            }

            statesList.add(state);

        }


        // List.remove(Object) deletes the first null and returns true while one remains, so the
        // empty loop strips them all: a list with three nulls loops three times, then the fourth
        // call returns false.
        while (statesList.remove(null)) {
        }

        // Insert all collected states at once
        DeviceStateTableHandler.getInstance().insertAll(appContext, statesList);

        //Storage Data
        if (new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext)
                .isNotInCollectorsBlackList("storageData")) {
            Context applicationContext = appContext.getApplicationContext();
            JSONArray filesData = new JSONArray();

            // The database entry records the file size in MB via buildFileInfo, plus a "rows"
            // count taken from LorvivelDatabaseHelper.sumTableSizes.
            File databaseFile = applicationContext.getDatabasePath("lorvivel_db.db");
            long size = databaseFile.length();
            JSONObject queueFile = buildFileInfo(databaseFile.getPath() + "\\" + databaseFile.getName(), size, true);
            try {
                // A JSONException here is only printed, and the entry is still added without the
                // rows key.
                queueFile.put("rows", LorvivelDatabaseHelper.sumTableSizes(applicationContext));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            filesData.put(queueFile);

            try {
                long totalBytes = 0;
                PackageInfo packInf = null;
                // Sums the byte lengths of all files under the app's data directory, nested ones
                // included. If the package lookup fails, filesData keeps only the database entry.
                packInf = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                File folder = new File(packInf.applicationInfo.dataDir);
                List<File> allFiles = listFilesRecursively(folder);

                for (int i = 0; i < allFiles.size(); i++) {
                    totalBytes += allFiles.get(i).length();
                }
                JSONObject totalFolderSize = buildFileInfo("totalFolderSize", totalBytes, true);
                filesData.put(totalFolderSize);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            state = DeviceStateTableHandler.buildContentValues(appContext,
                    "storageData", filesData.toString(), Consts.Source.continuous.name());
            // Stored immediately through storeState, so this row is written even if the batch
            // above was empty.
            storeState(appContext, state);
        }

        //Log in prefs that we have just logged all states
        SecurePreferences preferenceStore = SecurePreferences.getInstance(appContext);
        long currentTimeMillis = System.currentTimeMillis();
        // Written last, so the timestamp is reached only if nothing above throws. apply() saves
        // the preference without blocking this thread.
        preferenceStore.prefs.edit().putLong("KEY_LOG_DEVICE_STATE", currentTimeMillis).apply();
    }

    /**
     * A null row is ignored, which lets callers pass a collector result straight through. Rows go
     * to the "device_state" table through DatabaseHelper using the application context.
     */
    public static void storeState(Context context, ContentValues stateValues) {
        if (stateValues != null) {
            Context appCtx = context.getApplicationContext();
            // The log line names the row by its state_name column, which buildContentValues is
            // relied on to fill.
            Logger.log(appCtx, Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.STATE,
                    "DeviceStateMonitorService", "logDeviceState()", "stateName: " + stateValues.getAsString("state_name"));
            DatabaseHelper.insert(appCtx, "device_state", stateValues);
        }
    }

    /**
     * Builds a JSON object keyed "file" or "db_table" by fromFile, with a "size" entry. Only file
     * sizes are converted from bytes to MB, rounded to three decimals: 1,500,000 bytes is 1.43051
     * MB, which becomes 1431 after multiplying by 1000 and rounding, and then 1.431. A non-file
     * size such as 250 is stored as 250.0. On a JSONException, the partly filled object is
     * returned.
     */
    public static JSONObject buildFileInfo(String fileName, long fileSize, boolean fromFile) {
        JSONObject queueFile = new JSONObject();
        try {
            queueFile = new JSONObject();
            queueFile.put(fromFile ? "file" : "db_table", fileName);
            double size = fileSize;
            if (fromFile)
                size = Math.round((size / (1024.0 * (double) 1024.0)) * 1000) / 1000.0; //convert to MB
            queueFile.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return queueFile;
    }

    public static List<File> listFilesRecursively(File folder) {

        // listFiles returns null when folder is not a directory or cannot be read, and that case
        // gives an empty list.
        File[] files = folder.listFiles();

        List<File> fileList = new ArrayList<>();

        if (files == null)
            return fileList;

        // Walks depth first. Directories are descended into but not added themselves, so the
        // result holds only non-directory entries, and a failure on one entry is printed and
        // skipped.
        for (File file : files) {

            try {
                if (file.isDirectory()) {
                    List<File> deeperList = listFilesRecursively(file);
                    fileList.addAll(deeperList);
                } else {
                    fileList.add(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fileList;
    }
}
