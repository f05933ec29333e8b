/*
 * Builds a single-attempt Volley request that posts a RegistrationRequest as JSON to
 * api/v2/users/silent. The constructor gives the base class a config with that path appended.
 * buildRequest reads url, method, tag and listener from the inherited config, wraps the listener
 * for success and error, and rejects an empty url or a method of -1.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;

public class SilentPushRequest extends ApiRequest2<RegistrationRequest> {
    public RegistrationRequest body;

    public SilentPushRequest(RequestConfig config, RegistrationRequest body) {
        super(config.appendPath("api/v2/users/silent"));
        this.body = body;
    }

    @Override
    public String getEndpoint() {
        return "api/v2/users/silent";
    }

    @Override
    public RequestBuilder buildRequest(Object params) {
        RequestBuilder builder = new RequestBuilder();
        builder.url = config.url;
        builder.method = config.method;
        builder.params = params;
        builder.tag = config.tag;
        builder.jsonBody = body.toJson();
        builder.successListener = new AuthResponseListener(config.listener, config.tag);
        builder.errorListener = new NullResultCallback(config.listener, config.tag);
        // no retries
        builder.retryPolicy = new DefaultRetryPolicy(0, -1, 1.0F);
        // Validation runs after every field is filled, so body.toJson() is called even for a
        // request that is then rejected.
        if (TextUtils.isEmpty(builder.url)) {
            throw new IllegalArgumentException("Missing url");
        }
        if (builder.method == -1) {
            throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
        }
        return builder;
    }
}
