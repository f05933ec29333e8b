package com.lorvivel.internal;

import android.content.Context;

/**
 * What one API request needs besides its body: the context, the url, the Volley method
 * (Request.Method: 0 GET, 1 POST, 3 DELETE), the caller's tag, the listener that receives the
 * result, and the label (the app uid) whose per-user token authenticates it.
 */
public class RequestConfig {
    public final Context context;
    public final String label;
    public final String url;
    public final int method;
    public final Object tag;
    public final ResponseListener listener;

    public RequestConfig(Context context, String label, String url, int method, ResponseListener listener) {
        this(context, label, url, method, null, listener);
    }

    public RequestConfig(Context context, String url, int method, Object tag, ResponseListener listener) {
        this(context, null, url, method, tag, listener);
    }

    private RequestConfig(Context context, String label, String url, int method, Object tag, ResponseListener listener) {
        this.context = context;
        this.label = label;
        this.url = url;
        this.method = method;
        this.tag = tag;
        this.listener = listener;
    }

    /**
     * A copy of this config whose url has path appended, with exactly one "/" between them.
     */
    public RequestConfig appendPath(String path) {
        String joined;
        if (url == null || url.isEmpty()) {
            joined = path;
        } else if (path == null || path.isEmpty()) {
            joined = url;
        } else {
            String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            joined = base + "/" + (path.startsWith("/") ? path.substring(1) : path);
        }
        return new RequestConfig(context, label, joined, method, tag, listener);
    }
}
