package com.lorvivel.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.standalonesdk.R;

import org.json.JSONObject;

/**
 * Where the SDK's server is. The saved route (SharedPreferences "lorvivel_route") holds the API
 * base url (SdkConfig.appKey), the logging base url (SdkConfig.appSecret), the environment and
 * whether the route is discovered at authentication. Until a route is saved, each value comes
 * from the SDK's resources (lorvivel_sdk_api_base_url, lorvivel_sdk_logging_base_url,
 * lorvivel_sdk_route_discovery_enabled); the environment defaults to PRODUCTION.
 *
 * The discovery url of each environment is a setting too: saved under KEY_ROUTE_DISCOVERY_URL plus
 * the environment's name, else the resource lorvivel_sdk_route_discovery_url (production) or
 * lorvivel_sdk_route_discovery_url_staging.
 *
 * A route discovery request gets responseListener and errorListener: a response carrying an api
 * url ({"api_url", "logging_url", "environment"}) is saved and becomes the SDK's route, then
 * routeListener hears onRouteReceived; anything else gives onRouteFailed.
 */
public class EnvironmentRouter {

    public static final String TAG = "EnvironmentRouter";
    public static final String PREFS_NAME = "lorvivel_route";
    public static final String KEY_API_BASE_URL = "KEY_API_BASE_URL";
    public static final String KEY_LOGGING_BASE_URL = "KEY_LOGGING_BASE_URL";
    public static final String KEY_ENVIRONMENT = "KEY_ENVIRONMENT";
    public static final String KEY_ROUTE_DISCOVERY_ENABLED = "KEY_ROUTE_DISCOVERY_ENABLED";
    public static final String KEY_ROUTE_DISCOVERY_URL = "KEY_ROUTE_DISCOVERY_URL_";

    public final Context context;
    public RouteListener routeListener;

    public final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            String apiUrl = response != null ? response.optString("api_url", null) : null;
            if (TextUtils.isEmpty(apiUrl)) {
                notifyFailed(-1, "Route response has no api url");
                return;
            }
            SdkConfig saved = loadSavedRoute(context);
            LorvivelEnvironmentType environmentType = parseEnvironment(response.optString("environment", null), saved.environmentType);
            SdkConfig route = new SdkConfig(apiUrl, response.optString("logging_url", apiUrl), environmentType, saved.enabled);
            saveRoute(context, route);
            ServerUrlProvider.config = route;
            Logger.log(context, Logger.Level.INFO, Logger.Category.NETWORK, Logger.Type.CALLBACK, TAG, "onRouteReceived",
                    "environment: " + environmentType + " api: " + route.appKey);
            if (routeListener != null) {
                routeListener.onRouteReceived(route);
            }
        }
    };

    public final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            int code = (error != null && error.networkResponse != null) ? error.networkResponse.statusCode : -1;
            notifyFailed(code, error != null ? String.valueOf(error.getMessage()) : "Route request failed");
        }
    };

    public EnvironmentRouter(Context context) {
        this.context = context.getApplicationContext();
    }

    public final void notifyFailed(int errorCode, String errorMessage) {
        Logger.log(context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, TAG, "onRouteFailed",
                errorCode + " " + errorMessage);
        if (routeListener != null) {
            routeListener.onRouteFailed(errorCode, errorMessage);
        }
    }

    public static SdkConfig loadSavedRoute(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Resources res = appContext.getResources();
        String apiUrl = prefs.getString(KEY_API_BASE_URL, res.getString(R.string.lorvivel_sdk_api_base_url));
        String loggingUrl = prefs.getString(KEY_LOGGING_BASE_URL, res.getString(R.string.lorvivel_sdk_logging_base_url));
        if (TextUtils.isEmpty(loggingUrl)) {
            loggingUrl = apiUrl;
        }
        LorvivelEnvironmentType environmentType = parseEnvironment(prefs.getString(KEY_ENVIRONMENT, null),
                LorvivelEnvironmentType.PRODUCTION);
        boolean enabled = prefs.getBoolean(KEY_ROUTE_DISCOVERY_ENABLED, res.getBoolean(R.bool.lorvivel_sdk_route_discovery_enabled));
        return new SdkConfig(apiUrl, loggingUrl, environmentType, enabled);
    }

    public static void saveRoute(Context context, SdkConfig route) {
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_API_BASE_URL, route.appKey)
                .putString(KEY_LOGGING_BASE_URL, route.appSecret)
                .putString(KEY_ENVIRONMENT, route.environmentType != null ? route.environmentType.name() : null)
                .putBoolean(KEY_ROUTE_DISCOVERY_ENABLED, route.enabled)
                .commit();
    }

    /**
     * The discovery url of the given environment (a null one reads as staging, as the caller's
     * choice between the two does).
     */
    public static String loadDiscoveryUrl(Context context, LorvivelEnvironmentType environmentType) {
        Context appContext = context.getApplicationContext();
        boolean production = LorvivelEnvironmentType.PRODUCTION == environmentType;
        String fallback = appContext.getString(production ? R.string.lorvivel_sdk_route_discovery_url
                : R.string.lorvivel_sdk_route_discovery_url_staging);
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ROUTE_DISCOVERY_URL + (production ? LorvivelEnvironmentType.PRODUCTION : LorvivelEnvironmentType.STAGING).name(), fallback);
    }

    public static void saveDiscoveryUrl(Context context, LorvivelEnvironmentType environmentType, String url) {
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ROUTE_DISCOVERY_URL + environmentType.name(), url)
                .commit();
    }

    public static LorvivelEnvironmentType parseEnvironment(String name, LorvivelEnvironmentType defaultType) {
        if (!TextUtils.isEmpty(name)) {
            try {
                return LorvivelEnvironmentType.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return defaultType;
    }
}
