/*
 * Parses a remote JSON configuration once and answers questions about data collection, sync,
 * per-collector, moment, API and sync-source blacklists, and interval lengths. When the string is
 * null or not valid JSON, config stays null; most queries then return a permissive default, while
 * isRemoteConfigFormatValid returns false. Most queries also call isRelevantForCurrentUser first,
 * so a config whose device filters exclude this device is treated like a missing one. Intervals
 * are read as seconds and returned in milliseconds, with -1 or a fixed default when absent.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    public final String TAG = RemoteConfig.class.getSimpleName();

    /**
     * Parsed configuration, or null when no string was given or it failed to parse.
     * isRelevantForCurrentUser reads it without a null check, so callers test it first.
     */
    public JSONObject config = null;
    /**
     * Application context taken in the constructor. It is used for logging and for the app-version
     * lookup in the relevance check.
     */
    public Context context;
    public RemoteConfig(String remoteConfig, Context context) {
        super();
        this.context = context.getApplicationContext();
        // A JSONException is swallowed here, leaving config null, so a malformed string behaves
        // exactly like no config.
        try {
            if (remoteConfig != null) {
                this.config = new JSONObject(remoteConfig);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reads key from sync_preferences.global_interval and converts seconds to milliseconds, e.g.
     * 30 becomes 30000. The result is -1 when the config is absent or not relevant, when either
     * object is missing, or when the key is absent or not a number.
     */
    public final long getGlobalInterval(String key) {
        long intervalValue = -1;

        if (config == null || !isRelevantForCurrentUser()) {
            return intervalValue;
        }

        try {
            JSONObject syncPreferences = config.optJSONObject("sync_preferences");
            if (syncPreferences != null) {
                // getJSONObject throws when global_interval is missing or not an object. The catch
                // below leaves intervalValue at -1.
                JSONObject globalInterval = syncPreferences.getJSONObject("global_interval");
                intervalValue = globalInterval.optLong(key, -1);
            } else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.DEFAULT, TAG, "getGlobalIntervalValue()", "Sync preferences field from the config is - null");
                intervalValue = -1;
            }
        } catch (JSONException ignored) {
        }
        // The sentinel -1 passes through unscaled, so callers never see -1000.
        return (intervalValue == -1) ? intervalValue : intervalValue * 1000;
    }

    /**
     * Same lookup as getGlobalInterval, but in the top-level periodic_jobs_preferences object.
     * Only opt accessors are used, so nothing here can throw JSONException.
     */
    public final long getPeriodicInterval(String key) {
        long intervalValue;

        if (config == null || !isRelevantForCurrentUser()) {
            return -1;
        }

        JSONObject globalInterval = config.optJSONObject("periodic_jobs_preferences");
        if (globalInterval != null) {
            intervalValue = globalInterval.optLong(key, -1);
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, TAG, "getPeriodicInterval()", "Periodic Intervals field from the config is - null");
            intervalValue = -1;
        }
        return (intervalValue == -1) ? -1 : intervalValue * 1000;
    }

    /**
     * Defaults to true when the config is absent or not relevant. An applicable config that lacks
     * data_preferences turns collection off, while a data_preferences without
     * is_data_collection_enabled counts as enabled.
     */
    public boolean isDataCollectionEnabled() {
        boolean isDataCollectionEnabled = true;

        if (config != null && isRelevantForCurrentUser()) {
            JSONObject dataPreferences = config.optJSONObject("data_preferences");
            isDataCollectionEnabled = !(dataPreferences == null
                    || !dataPreferences.optBoolean("is_data_collection_enabled", true));
        }

        return isDataCollectionEnabled;
    }

    /**
     * Returns true (not blacklisted) when the config is absent or not relevant, and also when data
     * collection is disabled; those cases take the logging branch below.
     */
    public boolean isNotInCollectorsBlackList(String key) {
        boolean isNotInCollectorsBlackList = true;

        if (config != null && isRelevantForCurrentUser() && isDataCollectionEnabled()) {
            JSONObject dataPreferences = config.optJSONObject("data_preferences");

            if (dataPreferences == null) {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                        Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isNotInCollectorsBlackList()",
                        "Data preferences does not exist");
                return true;
            }

            JSONArray collectorsList = dataPreferences.optJSONArray("collectors_black_list");
            // The match is a substring test on the array's JSON text, so key "wifi" is found in
            // ["wifi_scan"]. The empty-key guard matters because an empty string is contained in
            // every string and would match any list.
            if ((collectorsList != null) && !TextUtils.isEmpty(key) && collectorsList.toString().contains(key)) {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                        Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isNotInCollectorsBlackList()",
                        "Key: " + key + " false");
                return false;
            }
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isNotInCollectorsBlackList()",
                    "Either remote config is null or remote config is not relevant for this user");
        }
        return isNotInCollectorsBlackList;
    }

    /**
     * Same rules as isNotInCollectorsBlackList, applied to moments_preferences.moments_black_list.
     * Here a missing moments_preferences object returns true while data collection is enabled.
     */
    public boolean isNotInMomentsBlackList(String key) {
        boolean isNotInMomentsBlackList = true;

        if (config != null && isRelevantForCurrentUser() && isDataCollectionEnabled()) {
            JSONObject momentsPreferences = config.optJSONObject("moments_preferences");

            if (momentsPreferences == null) {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                        Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isNotInMomentsBlackList()",
                        "Moments preferences does not exist");
                return true;
            }

            JSONArray momentsList = momentsPreferences.optJSONArray("moments_black_list");
            // Substring test on the array's JSON text, with the same empty-key guard as the
            // collectors check.
            if ((momentsList != null) && !TextUtils.isEmpty(key) && momentsList.toString().contains(key)) {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                        Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isNotInMomentsBlackList()",
                        "Key: " + key + " false");
                return false;
            }

        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isNotInMomentsBlackList()",
                    "Either remote config is null or remote config is not relevant for this user");
        }
        return isNotInMomentsBlackList;
    }

    /**
     * Mirrors isDataCollectionEnabled. An applicable config without sync_preferences disables
     * sync, and a missing is_sync_enabled flag counts as enabled.
     */
    public boolean isSyncEnabled() {
        boolean isSyncEnabled = true;

        if (config != null && isRelevantForCurrentUser()) {
            JSONObject syncPreferences = config.optJSONObject("sync_preferences");
            isSyncEnabled = !(syncPreferences == null
                    || !syncPreferences.optBoolean("is_sync_enabled", true));
        }

        return isSyncEnabled;
    }

    /**
     * Unlike the collector and moment checks, each blacklist entry is compared for exact equality.
     * A null key, a missing exposed_api_preferences or a missing list all mean allowed.
     */
    public boolean isExposedApiAllowed(String key) {
        boolean isExposedApiAllowed = true;

        if (config == null || key == null || !isRelevantForCurrentUser()) {
            return isExposedApiAllowed;
        }

        JSONObject exposedAPIPref = config.optJSONObject("exposed_api_preferences");
        JSONArray exposedAPIBlackList = (exposedAPIPref != null) ?
                exposedAPIPref.optJSONArray("exposed_api_black_list") : null;

        boolean containsExposedAPI = false;
        int length = (exposedAPIBlackList != null) ? exposedAPIBlackList.length() : 0;
        // The loop stops at the first match; with no list, length is 0 and the loop does not run.
        for (int i = 0; i < length && !containsExposedAPI; i++) {
            String exposedApi = exposedAPIBlackList.optString(i);
            if (exposedApi != null && exposedApi.equals(key)) {
                containsExposedAPI = true;
            }
        }
        if (containsExposedAPI) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isExposedAPIAllowed()",
                    "Detected Exposed API in Blacklist: " + key);
        }

        isExposedApiAllowed = !containsExposedAPI;
        return isExposedApiAllowed;
    }

    /**
     * Translates a collector key into the name used in
     * sync_preferences.sync_collectors_black_list, then checks that list. For example, "routers"
     * is looked up as "wifi", and keys not in the switch are looked up unchanged.
     */
    public boolean isNotInSyncBlackList(String key) {
        boolean isNotInSyncBlackList = true;

        if (config == null || !isRelevantForCurrentUser()) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, TAG, "isNotInSyncBlackList()", "Either remote config is null or remote config is not relevant for this user");
            return isNotInSyncBlackList;
        }
        String result;
        // key must not be null, because a switch on a null String throws NullPointerException.
        switch (key) {
            case "bts_scan":
                result = "bt";
                break;
            case "device_screen":
                result = "screen_state";
                break;
            case "device_airplane_mode":
                result = "airplane_mode_state";
                break;
            case "device_charging":
                result = "charging_state";
                break;
            case "routers":
                result = "wifi";
                break;
            case "bts_connected":
                result = "btsConnected";
                break;
            case "wifi_devices":
                result = "networkDiscover";
                break;
            case "geolocations":
                result = "location";
                break;
            case "taapi_steps":
                result = "steps";
                break;
            case "idles":
                result = "idles";
                break;
            case "minutes":
                result = "minutes";
                break;
            case "awareness":
                result = "awareness";
                break;
            case "transit":
                result = "transit";
                break;
            default:
                result = key;
                break;
        }

        JSONObject syncPreferences = this.config.optJSONObject("sync_preferences");
        if (syncPreferences == null) {
            Logger.log(this.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, TAG, "isNotInSyncBlackList()", "Data preferences does not exist");
            return true;
        }
        JSONArray syncCollectorsBlackList = syncPreferences.optJSONArray("sync_collectors_black_list");
        // This is a substring test on the array's JSON text with no empty-key guard, so a mapped
        // name such as "bt" is also found inside an entry like "btsConnected".
        if (syncCollectorsBlackList != null && syncCollectorsBlackList.toString().contains(result)) {
            Logger.log(this.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, TAG, "isNotInSyncBlackList()", "Key: " + result + " is in black list");
            return false;
        }
        return isNotInSyncBlackList;
    }

    /**
     * Falls back to 2700000 ms (45 minutes) when sync_job_interval is unset, not numeric, or the
     * config does not apply.
     */
    public long getPeriodicSyncInterval() {
        long interval = getPeriodicInterval("sync_job_interval");
        if (interval == -1) {
            interval = 2700000L;
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "getPeriodicSyncInterval()", "sync_job_interval sync_job_interval " +
                            "cannot be found in remote config - using default interval: " + interval);
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "getPeriodicSyncInterval()", "sync_job_interval found in remote config with value:" + interval);
        }

        return interval;
    }

    /**
     * Falls back to 900000 ms (15 minutes) when scan_job_interval is unset, not numeric, or the
     * config does not apply.
     */
    public long getPeriodicScanInterval() {
        long interval = getPeriodicInterval("scan_job_interval");
        if (interval == -1) {
            interval = 900000L;
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "getPeriodicScanInterval()", "scan_job_interval scan_job_interval " +
                            "field cannot be found in remote config - using default interval: " + interval);
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "getPeriodicScanInterval()", "scan_job_interval field found in remote config with value:" + interval);
        }

        return interval;
    }

    /**
     * Compares the enum's name() exactly against each entry of
     * sync_preferences.sync_source_black_list. A null source, an absent or irrelevant config, or a
     * missing list all mean allowed.
     */
    public boolean isSyncSourceAllowed(SyncSource syncSource) {
        // white by default
        boolean isSyncSourceAllowed = true;

        if (config == null || syncSource == null || !isRelevantForCurrentUser()) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isSyncSourceAllowed()",
                    "Either remote config is null or remote config is not relevant for this user");
            return isSyncSourceAllowed;
        }

        JSONObject syncPreferences = config.optJSONObject("sync_preferences");
        JSONArray syncSourceBlackList = (syncPreferences != null) ? syncPreferences
                .optJSONArray("sync_source_black_list") : null;
        if (syncSourceBlackList == null) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isSyncSourceAllowed()",
                    "Either remote config is null or remote config is not relevant for this user");
            return isSyncSourceAllowed;
        }
        boolean containsSyncSource = false;

        int length = syncSourceBlackList.length();
        for (int i = 0; i < length && !containsSyncSource; i++) {
            String currSyncSource = syncSourceBlackList.optString(i);
            if (currSyncSource != null && currSyncSource.equals(syncSource.name())) {
                containsSyncSource = true;
            }
        }

        isSyncSourceAllowed = !containsSyncSource;

        Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "isSyncSourceAllowed()",
                "Sync source: " + syncSource.name() + " " + isSyncSourceAllowed);
        return isSyncSourceAllowed;
    }

    /**
     * Each non-empty filter array counts as one required field, and the config applies only when
     * every present filter matches, so a config with no filters applies to all devices. Matching
     * is a substring test on the array's JSON text. For example, operating_system ["11"] plus
     * device_model ["ModelA"] on Android 11 and ModelA gives 2 of 2 and is relevant, while on
     * ModelB it gives 2 and 1 and is not. Also, "1" would match inside "11". config must be
     * non-null.
     */
    public final boolean isRelevantForCurrentUser() {
        boolean isRelevant = false;
        int matchedFields = 0;
        int inHandForRemoteConf = 0;

        JSONArray operatingSystems = config.optJSONArray("operating_system");
        if (operatingSystems != null && operatingSystems.length() > 0) {
            inHandForRemoteConf++;
            if (operatingSystems.toString().contains(Build.VERSION.RELEASE)) {
                matchedFields++;
            }
        }

        JSONArray sdkVersions = config.optJSONArray("sdk_version");
        if (sdkVersions != null && sdkVersions.length() > 0) {
            inHandForRemoteConf++;
            // The SDK filter is checked against this fixed version string, not against a value
            // read at run time.
            if (sdkVersions.toString().contains("5.6.28")) {
                matchedFields++;
            }
        }

        JSONArray appVersions = config.optJSONArray("app_version");
        if (appVersions != null && appVersions.length() > 0) {
            inHandForRemoteConf++;
            if (appVersions.toString().contains(DeviceUtils.getAppVersionName(context))) {
                matchedFields++;
            }
        }

        JSONArray deviceModels = config.optJSONArray("device_model");
        if (deviceModels != null && deviceModels.length() > 0) {
            inHandForRemoteConf++;
            if (deviceModels.toString().contains(Build.MODEL)) {
                matchedFields++;
            }
        }

        // Equal counts mean every filter that is present matched; zero present filters gives 0 ==
        // 0.
        if (inHandForRemoteConf == matchedFields) {
            isRelevant = true;
            Logger.log(context, Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG,
                    "isRelevantForCurrentUser", "Remote configuration is relevant for current user");
        } else {
            Logger.log(context, Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG,
                    "isRelevantForCurrentUser", "Remote configuration is not relevant for current user settings");
        }

        return isRelevant;
    }

    /**
     * An optional "lorvivel_ids" list limits the config to those users; without it, or with an
     * empty one, every user is included, as with the filters of isRelevantForCurrentUser.
     */
    public boolean isUserIncluded() {
        JSONArray lorvivelIds = config != null ? config.optJSONArray("lorvivel_ids") : null;
        if (lorvivelIds == null || lorvivelIds.length() == 0) {
            return true;
        }
        // Entries are compared exactly with the stored id. An empty or missing stored id never
        // matches, so a non-empty list excludes such a user.
        String lorvivelId = SecurePreferences.getInstance(context).getLorvivelId();
        for (int i = 0; i < lorvivelIds.length(); i++) {
            if (!TextUtils.isEmpty(lorvivelId) && lorvivelId.equals(lorvivelIds.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires sync_preferences with an array sync_source_black_list and a boolean
     * is_sync_enabled, and data_preferences with an array collectors_black_list and a boolean
     * is_data_collection_enabled. Device relevance is not checked here.
     */
    public boolean isRemoteConfigFormatValid() {
        boolean result = true;
        if (config == null) {
            return false;
        }
        try {
            if (!config.has("sync_preferences")) {
                return false;
            }
            JSONObject syncPreferences = config.getJSONObject("sync_preferences");
            // get throws JSONException when a key is missing, which the catch below turns into
            // false, as with a wrong type.
            Object blackList = syncPreferences.get("sync_source_black_list");
            Object isSyncEnabledField = syncPreferences.get("is_sync_enabled");

            if (!(blackList instanceof JSONArray && isSyncEnabledField instanceof Boolean)) {
                result = false;

                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.DEFAULT, TAG, "isRemoteConfigFormatValid()", String.valueOf(result));

                return result;
            }

            if (!config.has("data_preferences")) {
                result = false;

                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.DEFAULT, TAG, "isRemoteConfigFormatValid()", String.valueOf(result));
                return result;
            }
            JSONObject dataPreferences = config.getJSONObject("data_preferences");
            Object dataCollectorsBlackList = dataPreferences.get("collectors_black_list");
            Object isDataCollectionEnabled = dataPreferences.get("is_data_collection_enabled");

            if (!(dataCollectorsBlackList instanceof JSONArray && isDataCollectionEnabled instanceof Boolean)) {
                result = false;

                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.DEFAULT, TAG, "isRemoteConfigFormatValid()", String.valueOf(result));
                return result;
            }
        } catch (JSONException ignored) {
            result = false;

            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, TAG, "isRemoteConfigFormatValid()", String.valueOf(result));
            return result;
        }

        Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                Logger.Type.DEFAULT, TAG, "isRemoteConfigFormatValid()", String.valueOf(result));
        return true;
    }

    /**
     * Maps the sync type to a key in sync_preferences.allowed_force_sync_interval, falls back to
     * that object's "general" entry, and converts seconds to milliseconds; otherwise it returns
     * 60000 ms. For example, with {"general":120,"engagements":30}, ENGAGEMENTS gives 30000 and
     * CHANNELS gives 120000.
     */
    public long getAllowedSyncInterval(SyncType syncType) {
        String syncParameter;
        long intervalTime = -1;

        switch (syncType) {
            case ENGAGEMENTS:
                syncParameter = "engagements";
                break;
            case SILENT_PUSH:
                syncParameter = "silent_push_threshold";
                break;
            case DEVICE_STATE:
                syncParameter = "device_state";
                break;
            case LORVIVEL_USER_ATTRS:
                syncParameter = "user_attr";
                break;
            case CHANNELS:
                syncParameter = "channels";
                break;
            case GENERAL_COMMANDS:
                syncParameter = "remote_config";
                break;
            // Unmapped types look up "..", so unless that key exists they get the "general" value.
            default:
                syncParameter = "..";
                break;
        }

        if (config != null && isRelevantForCurrentUser()) {
            try {
                JSONObject syncPreferences = config.optJSONObject("sync_preferences");
                if (syncPreferences != null) {
                    // getJSONObject throws when allowed_force_sync_interval is missing. The catch
                    // leaves -1, which becomes the 60000 ms default below.
                    JSONObject allowedInterval = syncPreferences.getJSONObject("allowed_force_sync_interval");
                    intervalTime = allowedInterval.optLong(syncParameter, allowedInterval.optLong("general", -1));
                } else {
                    Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                            Logger.Type.DEFAULT, TAG, "getAllowedSyncInterval()", "Sync preferences field from the config is - null");
                    intervalTime = -1;
                }
            } catch (JSONException ignored) {
            }
        }
        intervalTime = (intervalTime != -1) ? intervalTime * 1000 : -1;

        if (intervalTime == -1) {
            intervalTime = 60000L;

            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "getAllowedSyncInterval()", "For SyncType: " + syncType + " Remote config is null - using default interval: " + intervalTime);

        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                    Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "getAllowedSyncInterval()", "Sync interval parameter: " + syncType + " interval time: " + intervalTime);
        }
        return intervalTime;
    }
}
