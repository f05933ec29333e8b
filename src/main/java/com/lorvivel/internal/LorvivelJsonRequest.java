/*
 * A Volley JsonObjectRequest that adds SDK and device headers, can gzip its body, and uses a
 * parser that yields a JSON object even for non-JSON bodies. RequestBuilder.build creates it and
 * then sets gzipBody, syncSourceName and chunkNumber. getHeaders reads those fields when Volley
 * asks for headers, so they must be set before the request is queued. The SecurePreferences
 * instance supplies both the Android context, through its context field, and the stored access
 * token.
 */
package com.lorvivel.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LorvivelJsonRequest extends JsonObjectRequest
{
    /**
     * Sized for 30 entries and refilled on each getHeaders call. Headers that RequestBuilder.build
     * puts here are overwritten by getHeaders when a key matches.
     */
    public Map<String, String> headers;

    public boolean gzipBody;
    public String syncSourceName;
    public SecurePreferences context;
    public String requestId;
    public String authToken;
    public int chunkNumber;

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    /**
     * Request without an explicit token, so getHeaders falls back to the access token stored in
     * SecurePreferences.
     */
    public LorvivelJsonRequest(SecurePreferences context, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) throws OutOfMemoryError {
        super(method, url, jsonRequest, listener, errorListener);
        this.gzipBody = false;
        this.chunkNumber = 1;
        this.headers = new HashMap<>(30);
        this.context = context;

        // A UUID's 36 characters minus its 4 dashes leaves a 32-character hex id, sent as
        // X-Lorvivel-Request-Id.
        setRequestId(UUID.randomUUID().toString().replace("-", ""));
        setDefaultRetryPolicy();
    }

    public LorvivelJsonRequest(SecurePreferences context, int method, String url, JSONObject jsonRequest, String authToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.gzipBody = false;
        this.chunkNumber = 1;
        this.headers = new HashMap<>(30);
        this.context = context;
        this.authToken = authToken;
        setRequestId(UUID.randomUUID().toString().replace("-", ""));
        setDefaultRetryPolicy();
    }

    /**
     * The first attempt waits up to 60000 ms. Max retries 1 lets Volley's DefaultRetryPolicy retry
     * once, and multiplier 1 grows the timeout by 60000 × 1, so the retry waits up to 120000 ms.
     */
    public final void setDefaultRetryPolicy() {
        int initialTimeout = 60000;
        float backOffMultiplier = 1f;
        int defaultMaxAttempts = 1;

        this.setRetryPolicy(new DefaultRetryPolicy(
                initialTimeout,
                defaultMaxAttempts,
                backOffMultiplier));
    }

    @Override
    public byte[] getBody() {
        if (!this.gzipBody)
            return super.getBody();

        byte[] body = super.getBody();
        if (body == null)
            return null;

        try {
            byte[] result;

            if (this.gzipBody) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(body.length);
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(body);
                // close must come before toByteArray, because closing writes the gzip trailer into
                // out.
                gzip.close();
                result = out.toByteArray();
                out.close();
            } else {
                result = body;
            }

            return result;

        } catch (Exception uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
            return null;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // The map is filled from current device state on each call, so timestamp, network state
        // and permissions reflect the moment Volley sends the request.
        this.headers.put("Connection", "close");
        this.headers.put("X-App-Version", DeviceUtils.getAppVersionName(context.context));
        this.headers.put("X-Lorvivel-Sdk-Version", "5.6.28");

        AppContextHolder.getInstance();
        boolean googlePlayInstalled;
        try {
            // isGooglePlayServicesAvailable returns SUCCESS when Play services are usable. Any
            // exception counts as not installed. The header is sent as "1" or "0".
            googlePlayInstalled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            googlePlayInstalled = false;
        }
        this.headers.put("X-Lorvivel-Google-Play-Installed", googlePlayInstalled ? "1" : "0");
        this.headers.put("Timezone", TimeZone.getDefault().getID());
        this.headers.put("X-Lorvivel-Timestamp", String.valueOf(LorvivelTimeStampUtil.getInstance().getTime(context.context)));


        // ANDROID_ID is sent with an "Android_" prefix; when it is empty or null, the device id
        // header is left out.
        final String androidID = Settings.Secure.getString(context.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidID))
        {
            String deviceId = androidID;
            this.headers.put("X-Lorvivel-Device-Id",
                    "Android_" + deviceId);
        }

        // An explicit authToken takes precedence over the stored access token. With neither, no
        // Authorization header is sent.
        String accessToken = (this.authToken == null) ? context.getAccessToken() : this.authToken;
        if (accessToken != null) {
            this.headers.put("Authorization", "Bearer " + accessToken);
        }

        if (this.requestId != null) {
            this.headers.put("X-Lorvivel-Request-Id", this.requestId);
        }


        if (this.gzipBody) {
            this.headers.put("Content-Encoding", "gzip");
        }

        // The same API level number is sent under two header names.
        int sdkNumber = Build.VERSION.SDK_INT;
        String androidApiHeader = String.valueOf(sdkNumber);
        this.headers.put("X-Android-Api-Level", androidApiHeader);
        this.headers.put("X-Os-Version", androidApiHeader);

        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)) {
            this.headers.put("X-Device-Manufacturer", manufacturer);
        }

        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            this.headers.put("X-Device-Model", model);
        }

        String brand = Build.BRAND;
        if (!TextUtils.isEmpty(brand)) {
            this.headers.put("X-Device-Brand", brand);
        }

        final boolean isConnectedToRouter = DeviceUtils.isConnectedToRouter(context.context);
        this.headers.put("X-Wifi-Connected",
                String.valueOf(DeviceUtils.isConnectedToRouter(context.context)));

        boolean mobileDataConnected = DeviceUtils.isNetworkAvailable(context.context)
                && DeviceUtils.isMobileDataEnabled(context.context);

        // Signal strength in dBm is sent only while connected to Wi-Fi; -127 is sent when
        // WifiManager or its connection info is null.
        if (isConnectedToRouter) {
            Context appContext1 = context.context.getApplicationContext();
            WifiManager wm = (WifiManager)appContext1.getSystemService(Context.WIFI_SERVICE);
            final int dbm = (wm != null && wm.getConnectionInfo() != null) ?
                    wm.getConnectionInfo().getRssi() : -127;

            this.headers.put("X-Wifi-Signal-Strength", String.valueOf(dbm));

        }

        this.headers.put("X-Mobile-Data-Connected", String.valueOf(mobileDataConnected));

        int retryCount = 0;


        this.headers.put("X-Retry", String.valueOf(retryCount));

        this.headers.put("X-Lorvivel-Operating-System", "android");

        // X-Volley-Retry carries the policy's current retry count: 0 on the first attempt and 1 on
        // the single retry the default policy allows.
        RetryPolicy policy = getRetryPolicy();
        if (policy != null) {
            String currentRetries = String.valueOf(policy.getCurrentRetryCount());
            if (!TextUtils.isEmpty(currentRetries))
                this.headers.put("X-Volley-Retry", currentRetries);
        }

        if (!TextUtils.isEmpty(this.syncSourceName)) {
            this.headers.put("X-Lorvivel-SyncSource", this.syncSourceName);
        }

        this.headers.put("X-Lorvivel-Chunk-Number", String.valueOf(this.chunkNumber));

        Context appContext = context.context;

        // Coarse is only checked when fine is not granted. From API 29, foreground location
        // without background permission reports "in_use", which outranks "enabled" and "coarse".
        // E.g. fine granted and background denied gives "in_use" on API 30 but "enabled" on API
        // 28.
        boolean fineLocationPermissionEnabled = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationPermissionEnabled = !fineLocationPermissionEnabled && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean backgroundLocationPermissionEnabled = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean backgroundLocationPermissionRelevant = sdkNumber >= 29 || BuildCompat.isAtLeastQ();
        boolean backgroundLocationPermissionInUse = backgroundLocationPermissionRelevant && (fineLocationPermissionEnabled || coarseLocationPermissionEnabled) && !backgroundLocationPermissionEnabled;
        String locationPermission = (backgroundLocationPermissionInUse) ? "in_use" :
                (fineLocationPermissionEnabled) ? "enabled" :
                        (coarseLocationPermissionEnabled) ? "coarse" :
                                "disabled";
        this.headers.put("X-Lorvivel-Location-Permission",
                locationPermission);

        // From API 29 the platform ACTIVITY_RECOGNITION permission is checked; below that the Play
        // services permission name is used. The result is sent as "true" or "false".
        String activityRecognitionPermission = sdkNumber >= Build.VERSION_CODES.Q ?
                Manifest.permission.ACTIVITY_RECOGNITION : "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
        boolean activityRecognitionPermissionEnabled = ContextCompat.checkSelfPermission(context.context, activityRecognitionPermission)
                == PackageManager.PERMISSION_GRANTED;
        this.headers.put("X-Lorvivel-Activity-Recognition-Permission",
                String.valueOf(activityRecognitionPermissionEnabled));


        return this.headers;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject data;
            try {
                data = new JSONObject(jsonString);
            } catch (JSONException e) {
                data = new JSONObject();
                for (Map.Entry<String,String> entry : response.headers.entrySet()) {
                    data.put(entry.getKey(), entry.getValue());
                }
            }
            data.put("status_code", response.statusCode);
            return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
