package com.lorvivel.internal;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONObject;

import java.util.Map;

/**
 * Mutable settings turned into a LorvivelJsonRequest by build. A method of -1 means the method has
 * not been set.
 */
public class RequestBuilder {
    public String url;
    public int method;
    public boolean shouldCache;
    public JSONObject jsonBody;
    public Response.Listener<JSONObject> successListener;
    public Response.ErrorListener errorListener;
    public Object tag;
    public Object extra;
    public String authToken;
    public SyncSource syncSource;
    public RetryPolicy retryPolicy;
    public JSONObject bodyParams;
    public Object params;
    public Object body;
    public Map<String, String> headers;

    public RequestBuilder() {
        this.method = -1;
        this.shouldCache = true;
        retryPolicy = null;
    }

    public RequestBuilder(Object tag) {
        this();
        this.tag = tag;
    }

    /**
     * These static setters return the value they assign.
     */
    public static String setUrl(RequestBuilder builder, String url) {
        return builder.url = url;
    }

    public static int setMethod(RequestBuilder builder, int method) {
        return builder.method = method;
    }

    public static boolean setShouldCache(RequestBuilder builder, boolean shouldCache) {
        return builder.shouldCache = shouldCache;
    }

    /**
     * The JSON body sent: jsonBody, else the body the caller set as bodyParams, params or body
     * (a value there that is not a JSON object, such as a tag, is not a body).
     */
    public JSONObject requestBody() {
        if (jsonBody != null) {
            return jsonBody;
        }
        if (bodyParams != null) {
            return bodyParams;
        }
        if (params instanceof JSONObject) {
            return (JSONObject) params;
        }
        return body instanceof JSONObject ? (JSONObject) body : null;
    }

    /**
     * A non-empty authToken selects the constructor that stores it, so getHeaders sends it instead
     * of the stored access token. A missing syncSource is sent as NotDefined.
     */
    public LorvivelJsonRequest build(Context context) {

        LorvivelJsonRequest request;
        SecurePreferences mProtectedPreferences = SecurePreferences.getInstance(context);

        if (!TextUtils.isEmpty(authToken)) {
            request = new LorvivelJsonRequest(
                    mProtectedPreferences, this.method,
                    this.url, requestBody(),
                    this.authToken,
                    successListener, errorListener);
        } else {
            request = new LorvivelJsonRequest(
                    mProtectedPreferences, this.method,
                    this.url, requestBody(),
                    successListener, errorListener);
        }

        if (this.syncSource != null) {
            request.syncSourceName = this.syncSource.name();
        } else {
            request.syncSourceName = SyncSource.NotDefined.name();
        }

        if (this.tag != null) {
            request.setTag(this.tag);
        }

        if (this.headers != null) {
            request.headers.putAll(this.headers);
        }

        String dataFormatVersion = null;
        if (!TextUtils.isEmpty(dataFormatVersion)) {
            request.headers.put("x-lorvivel-data-format-version", dataFormatVersion);

        }

        if (retryPolicy != null) {
            request.setRetryPolicy(retryPolicy);
        }
        // the shouldCache flag selects gzip compression of the request body
        request.gzipBody = shouldCache;
        // Volley's response cache is switched off for every request built here.
        request.setShouldCache(false);
        // Overrides the constructor default of 1. The value is sent as X-Lorvivel-Chunk-Number.
        request.chunkNumber = 0;
        return request;
    }
}
