package com.lorvivel.internal;

import android.content.Context;

import org.json.JSONObject;

/**
 * Applies a newly received remote configuration to data collection. It is created before the new
 * configuration is stored, so it remembers whether collection was enabled under the old one;
 * applyConfig, run once the new one is stored, starts collection when the new configuration
 * enables it where the old did not, and stops the providers when it disables it.
 */
public class DataCollectionHandler {
    public final Context context;
    public final JSONObject remoteConfig;
    public final boolean wasCollectionEnabled;

    public DataCollectionHandler(Context context, JSONObject remoteConfig) {
        this.context = context.getApplicationContext();
        this.remoteConfig = remoteConfig;
        String oldConfig = SecurePreferences.getInstance(this.context).getRemoteConfiguration();
        // With no stored configuration collection counts as enabled, as in restartDataCollection.
        this.wasCollectionEnabled = oldConfig == null || new RemoteConfig(oldConfig, this.context).isDataCollectionEnabled();
    }

    public void applyConfig() {
        if (!SecurePreferences.getInstance(context).isLoggedIn()) {
            return;
        }
        boolean isCollectionEnabled = new RemoteConfig(remoteConfig.toString(), context).isDataCollectionEnabled();
        if (isCollectionEnabled && !wasCollectionEnabled) {
            AppContextHolder.getInstance().restartDataCollection(context);
        } else if (!isCollectionEnabled && wasCollectionEnabled) {
            DataProviderManager.getInstance().stopProviders();
        }
    }
}
