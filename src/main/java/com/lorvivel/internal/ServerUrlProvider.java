/*
 * Holds one SdkConfig, loaded lazily from EnvironmentRouter.loadSavedRoute on the first call to
 * either getter. Double-checked locking on lock, together with the volatile field, makes
 * concurrent first calls load it once. Each getter returns one field of that shared config.
 */
package com.lorvivel.internal;

import android.content.Context;

public class ServerUrlProvider {

    public static Object lock = new Object();
    public volatile static SdkConfig config;
    public static boolean initialized = false;

    public static String getApiBaseUrl(Context context) {
        if (config == null) {
            synchronized (lock) {
                if (config == null) {
                    config = EnvironmentRouter.loadSavedRoute(context);
                }
            }
        }
        // The API base URL is the config's appKey field.
        return config.appKey;
    }

    public static String getLoggingBaseUrl(Context context) {
        if (config == null) {
            synchronized (lock) {
                if (config == null) {
                    config = EnvironmentRouter.loadSavedRoute(context);
                }
            }
        }
        // The logging base URL is the config's appSecret field.
        return config.appSecret;
    }
}
