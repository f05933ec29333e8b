/*
 * Fetches the server's preferences document and applies it on the device: the log upload flag, the
 * log level, clock correction, the remote configuration and places activation. doSync first checks
 * that the remote configuration allows the task and starts CommandServiceStarter. It then issues a
 * GET either blocking, when isCancelled is set, or asynchronously with this object as the
 * listener, so that onResultSuccess feeds parseResponse. parseResponse ends in onSyncComplete on
 * every path, as does the early exit in doSync when the configuration blocks the task.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONObject;

/**
 * This class is responsible for downloading commands from server api/users/preferences
 */
public class GeneralCommandsSync extends BaseSyncTask {

    /**
     * Shared secure preference store: setLoggerLevel writes log_level through it and
     * activatePlacesService reads the id from it.
     */
    public SecurePreferences preferences;
    /**
     * Logger bound to this task's context, used by the parsing and sync methods.
     */
    public Logger logger2;

    public GeneralCommandsSync(Context context, boolean isForced, SyncSource source, SyncCallback callback) {
        super(context, isForced, source, callback);
        logTag = "GeneralCommandsSync";

        preferences = SecurePreferences.getInstance(context);
        logger2 = Logger.getInstance(this.context);
    }

    /**
     * Any failure while parsing is caught and logged, so onSyncComplete runs whether or not the
     * response could be read, including on the early return below.
     */
    public final void parseResponse(JSONObject response) {
        // Stays true unless the places service is enabled and activatePlacesService finds the
        // class; while true, the class load is tried once more after parsing.
        boolean shouldLoadPlacesScripts = true;
        try {
            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case goes to the "not present" log in the else branch.
            if (response != null && !response.isNull("android")) {
                JSONObject android = response.optJSONObject("android");
                // Reached when the android value exists but is not an object, for example a string
                // or a number.
                if (android == null) {
                    logger2.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "GeneralCommandsSync",
                          "parseResponse", "android field in Remote configuration does not exist.");
                    onSyncComplete(SyncType.GENERAL_COMMANDS, isForced);
                    return;
                }
                SecurePreferences securePreferences = SecurePreferences.getInstance(context);

                // save sendLogs flag to SecurePreferences
                boolean sendLogs = android.optBoolean("send_logs");

                // optBoolean gives false when send_logs is absent, so a response without the key
                // overwrites an earlier true; apply writes asynchronously.
                securePreferences.prefs.edit().putBoolean("KEY_SHOULD_SEND_BACKGROUND_LOG_FORCE", sendLogs).apply();

                // optString yields an empty string when logLevel is missing, which setLoggerLevel
                // ignores, so the stored level stays.
                String loggerLevel = android.optString("logLevel");
                setLoggerLevel(loggerLevel);

                // A missing timestamp reads as 0 and is still passed to setTime.
                long timestamp = response.optLong("timestamp");

                // Defaults to true when fix_clock is absent.
                boolean fixClock = android.optBoolean("fix_clock", true);

                LorvivelTimeStampUtil.getInstance().setTime(context, timestamp, fixClock);

                JSONObject remote_configuration = android.optJSONObject("remote_configuration");
                if (remote_configuration != null) {
                    String configStr = remote_configuration.toString();
                    // RemoteConfig is built from the string form only to check the format; the
                    // JSON object itself is what gets stored and applied.
                    RemoteConfig remoteConfig = new RemoteConfig(configStr, context);
                    boolean isFormatValid = remoteConfig.isRemoteConfigFormatValid();
                    if (isFormatValid) {
                        DataCollectionHandler dataCollectionHandler = new DataCollectionHandler(context, remote_configuration);
                        // commit writes synchronously, so the stored configuration is persisted
                        // before applyConfig runs.
                        securePreferences.prefs.edit().putString("KEY_REMOTE_CONFIGURATION", remote_configuration.toString()).commit();
                        dataCollectionHandler.applyConfig();

                        logger2.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "GeneralCommandsSync",
                              "parseResponse", "Remote configuration has been received on client: " + remote_configuration.toString());

                    } else {
                        // An invalid format leaves the stored configuration untouched; only the
                        // log text depends on whether one exists.
                        String currentRemoteConfig = securePreferences.getRemoteConfiguration();
                        String lastKnownRemoteConfigMesssage = (currentRemoteConfig == null) ? "Remote configuration is not stored locally - will use the default values(no restrictions)" :
                              "will use the last known configuration: " + currentRemoteConfig;
                        logger2.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "GeneralCommandsSync",
                              "parseResponse", "Remote configuration format is NOT valid. " + lastKnownRemoteConfigMesssage);
                    }
                } else {
                    // A response that omits remote_configuration removes the stored
                    // KEY_REMOTE_CONFIGURATION entry.
                    if (securePreferences.getRemoteConfiguration() != null) {
                        securePreferences.prefs.edit().remove("KEY_REMOTE_CONFIGURATION").apply();
                        logger2.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "GeneralCommandsSync",
                              "parseResponse", "Remote configuration is not present in preferences response. Old remote configuration is removed");
                    } else {
                        logger2.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "GeneralCommandsSync",
                              "parseResponse", "Remote configuration is not present in preferences response... ");
                    }
                }

                // The key must exist and read as true; optBoolean also accepts the strings "true"
                // and "false".
                if (!android.isNull("places_service") && android.optBoolean("places_service")) {
                    boolean placesActivated = activatePlacesService(android.optString("places_service_key"));
                    // Inverted: a successful activation means no further class load is tried after
                    // parsing.
                    shouldLoadPlacesScripts = !placesActivated;
                }
            } else {
                logger2.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "GeneralCommandsSync",
                      "parseResponse", "Remote configuration is not present in preferences response... ");
            }

        } catch (Throwable e) {
            // Throwable rather than Exception, so Errors raised while applying the response are
            // caught here too.
            logger2.log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.DEFAULT, "GeneralCommandsSync",
                  "parseResponse", "Failed to parse response: " + e.getMessage());
        }

        if (shouldLoadPlacesScripts) {
            try {
                // Class.forName initializes the class if it is present, which runs its static
                // initializers; if it is absent, nothing happens.
                Class.forName("com.placer.core.Placer");
            } catch (ClassNotFoundException ignore) {
            }
        }

        onSyncComplete(SyncType.GENERAL_COMMANDS, isForced);
    }

    @Override
    public long getSyncInterval() {
        RemoteConfig remoteConfig = getRemoteConfig();
        long interval = remoteConfig.getGlobalInterval("remote_config");
        // getGlobalInterval returns -1 when the remote_config entry is missing, and the fixed
        // default is used instead. Example: no entry gives 10800000, and an entry of 3600000 gives
        // 3600000.
        if (interval == -1L) {
            Logger.log(remoteConfig.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                  Logger.Type.DEFAULT, remoteConfig.TAG, "getAllowedGeneralCommandSync()",
                  "remote_configfield not found using default value: 10800000");
            interval = 10800000L;
        } else {
            Logger.log(remoteConfig.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                  Logger.Type.DEFAULT, remoteConfig.TAG, "getAllowedGeneralCommandSync()",
                  "remote_configfield found. using value: " + interval);
        }
        return interval;
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.GENERAL_COMMANDS;
    }

    @Override
    public String getTaskName() {
        // The task name lacks the /v3 suffix that doSync appends to the request URL.
        return "api/users/preferences";
    }

    @Override
    public void doSync() {
        // When the remote configuration forbids this task, the sync is reported complete at once
        // and no request is made.
        boolean allowed = isAllowedByConfig();
        if (!allowed) {
            logger2.log(Logger.Level.WARNING, Logger.Category.DATA, Logger.Type.DEFAULT, "GeneralCommandsSync",
                  "sync", "api/users/preferences is restricted on remote configuration");

            onSyncComplete(SyncType.GENERAL_COMMANDS, isForced);
            return;
        }
        logger2.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, logTag,
              "sync", "Type: " + SyncType.GENERAL_COMMANDS.name() + " isForceSync: " + isForced + " Chunk: " + chunkNumber);

        // With isCancelled set, the starter runs on the calling thread before the blocking
        // request. Otherwise it goes to a new background thread named s1 and may run alongside the
        // request.
        Runnable starter = new CommandServiceStarter(this);
        if (isCancelled) {
            starter.run();
        } else {
            BackgroundExecutor.getInstance().runInBackground(context, "s1", starter);
        }
        String url = ServerUrlProvider.getApiBaseUrl(context) + "api/users/preferences/v3";
        // Blocking path: the reply is parsed on the calling thread, and a null reply goes to
        // onResultError instead of parseResponse.
        if (isCancelled) {
            RequestBuilder request = new RequestBuilder(null);
            RequestBuilder.setUrl(request, url);
            RequestBuilder.setMethod(request, Request.Method.GET);
            if (TextUtils.isEmpty(request.url)) {
                throw new IllegalArgumentException("Missing url");
            }
            if (request.method == -1) {
                throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
            }
            JSONObject response = NetworkRequestWrapper.executeBlocking(context, request);
            if (response != null) {
                parseResponse(response);
            } else {
                onResultError("executeBlocking() response is null", null);
            }
        } else {
            // Asynchronous path: this object is the listener, so a successful reply arrives in
            // onResultSuccess.
            RequestConfig config = new RequestConfig(context, url, Request.Method.GET, null, this);
            NetworkRequestWrapper.sendSyncRequest(config, null, null, source);
        }
    }

    @Override
    public void onResultSuccess(BaseResponseData data, Object key) {
        // The response is cast to JSONObject, then parseResponse applies it and completes the
        // sync.
        JSONObject jsonObject = (JSONObject) data.getResponse();
        parseResponse(jsonObject);
    }

    @Override
    public boolean isSourceAllowed() {
        // Every sync source is accepted for this task.
        return true;
    }

    public final void setLoggerLevel(String levelStr) {
        if (!TextUtils.isEmpty(levelStr)) {
            try {
                // valueOf needs the exact constant name. For example, "DEBUG" is stored as
                // log_level, while "debug" or an unknown name throws IllegalArgumentException,
                // which is logged and leaves the stored level unchanged.
                Logger.Level level = Logger.Level.valueOf(levelStr);
                preferences.prefs.edit().putString("log_level", level.name()).apply();
            } catch (IllegalArgumentException e) {
                Logger.logException(logger2.context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, logTag,
                      "setLoggerLevel", e);
            }
        }
    }

    /**
     * Returns true only when the Placer class can be loaded, logging an info line; otherwise it
     * logs an error with the same prefix and returns false. The result depends only on the class
     * lookup.
     */
    public final boolean activatePlacesService(String apiKey) {
        // The log message starts with the sync type and the force flag, and the outcome text is
        // appended to it.
        StringBuilder sb = new StringBuilder();
        sb.append("Type: ");
        sb.append(SyncType.GENERAL_COMMANDS.name());
        sb.append(" isForceSync: ");
        sb.append(isForced);
        try {
            Class.forName("com.placer.core.Placer");

            String lorvivelId = preferences.getLorvivelId();
            if (!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(lorvivelId)) {
                // the key is not used yet
            }
            /**
             * If the Placer dependency is not included in the gradle file - the SDK will not attempt to use it.
             */
            sb.append("Placer Dependency is Found - Placer is activated.");

            logger2.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, logTag,
                  "activatePlacesService", sb.toString());

            return true;
        } catch (ClassNotFoundException ignore) {
            sb.append("Placer Dependency is Not Found - Placer SDK will not be used. - Consider adding Placer dependency to your build.gradle file");

            logger2.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, logTag,
                  "activatePlacesService", sb.toString());
        }
        return false;
    }
}
