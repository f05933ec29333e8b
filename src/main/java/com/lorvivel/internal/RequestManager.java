package com.lorvivel.internal;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Singleton around a Volley queue. It can also run a request synchronously on the calling thread,
 * outside the queue's dispatchers.
 */
public class RequestManager {
    public static RequestManager sInstance = null;
    public RequestQueue requestQueue;
    public ImageMemoryCache imageCache;

    public RequestManager(Context context) {
        initQueue(context);
        this.imageCache = new ImageMemoryCache();
        new ImageLoader(this.requestQueue, this.imageCache);
    }

    /**
     * Lazy and synchronized, so concurrent first calls build only one queue.
     */
    public static final synchronized RequestManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RequestManager(context);
        }
        return sInstance;
    }

    /**
     * Synchronous form of Volley's cache handling. acceptStaleCache true accepts any cached entry, even an
     * expired one. An expired entry is attached to the request before going to the network. When a
     * refresh is needed, the parsed cached copy is dropped and the network result is returned.
     */
    public Response<?> getResponse(Request<?> request, boolean acceptStaleCache) throws VolleyError {
        request.addMarker("cache-queue-take");
        Cache.Entry entry = this.requestQueue.getCache().get(request.getCacheKey());
        if (entry == null) {
            request.addMarker("cache-miss");
            return performNetworkRequest(request);
        } else if (!acceptStaleCache && entry.isExpired()) {
            request.addMarker("cache-hit-expired");
            request.setCacheEntry(entry);
            return performNetworkRequest(request);
        } else {
            request.addMarker("cache-hit");
            Response<?> parseResponse = parseResponse(request, new NetworkResponse(entry.data, entry.responseHeaders));
            request.addMarker("cache-hit-parsed");
            if (acceptStaleCache || !entry.refreshNeeded()) {
                return parseResponse;
            }
            request.addMarker("cache-hit-refresh-needed");
            request.setCacheEntry(entry);
            parseResponse.intermediate = true;
            return performNetworkRequest(request);
        }
    }

    public final void initQueue(Context context) {
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    // Runs the request synchronously on the queue's private network instance.
    public final Response<?> performNetworkRequest(Request<?> request) throws VolleyError {
        Network network;
        try {
            // The queue's network is read from the field "mNetwork". If that lookup fails, network
            // is null and the call below fails inside the try, reaching the caller as a
            // VolleyError.
            Field declaredField = this.requestQueue.getClass().getDeclaredField("mNetwork");
            declaredField.setAccessible(true);
            network = (Network) declaredField.get(this.requestQueue);
        } catch (Exception unused) {
            network = null;
        }
        Cache cache = this.requestQueue.getCache();
        try {
            request.addMarker("network-queue-take");
            NetworkResponse performRequest = network.performRequest(request);
            request.addMarker("network-http-complete");
            Response<?> parseResponse = parseResponse(request, performRequest);
            request.addMarker("network-parse-complete");
            // Written to the cache only when the request allows caching and parsing produced an
            // entry.
            if (request.shouldCache() && parseResponse.cacheEntry != null) {
                cache.put(request.getCacheKey(), parseResponse.cacheEntry);
                request.addMarker("network-cache-written");
            }
            request.markDelivered();
            return parseResponse;
        } catch (Exception e) {
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
            throw new VolleyError(e);
        }
    }

    /**
     * parseNetworkResponse is protected, so it is called by reflection. The lookup walks up from
     * the request's own class, so an inherited implementation is found too. Any failure
     * returns null.
     */
    public final Response parseResponse(Request<?> request, NetworkResponse networkResponse) {
        try {
            Class<?> cls = request.getClass();
            Method declaredMethod = null;
            while (declaredMethod == null) {
                try {
                    declaredMethod = cls.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
                } catch (NoSuchMethodException e) {
                    cls = cls.getSuperclass();
                }
            }
            declaredMethod.setAccessible(true);
            return (Response) declaredMethod.invoke(request, networkResponse);
        } catch (Exception unused) {
            return null;
        }
    }
}
