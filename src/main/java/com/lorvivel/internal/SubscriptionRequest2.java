/*
 * Request for one subscription: the constructor adds its id to the path, and buildRequest copies
 * the config into a RequestBuilder it validates.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

public class SubscriptionRequest2 extends AuthenticatedRequest {

    public SubscriptionRequest2(RequestConfig request, String subscriptionId, String deviceId) {
        // Id "abc" gives "v1/subscriptions/abc"; a null id gives "v1/subscriptions/null".
        super(request.appendPath("v1/subscriptions/" + subscriptionId));
    }

    @Override
    public String getEndpoint() {
        return "v1/subscriptions";
    }

    /**
     * Success and error both wrap the config's listener and tag. The token is resolved first, then
     * a null or empty url throws "Missing url" before method -1 triggers the invalid-method error.
     */
    @Override
    public RequestBuilder buildRequest(Object tag) {
        String url = this.config.url;
        int method = this.config.method;
        RequestBuilder builder = new RequestBuilder();
        builder.url = url;
        builder.method = method;
        builder.tag = tag;
        builder.extra = this.config.tag;
        builder.authToken = this.resolveAccessToken();
        ResponseListener listener = this.config.listener;
        Object requestTag = this.config.tag;

        builder.successListener = new SubscriptionCallback(listener, requestTag);
        builder.errorListener = new ErrorResponseListener(listener, requestTag);
        if (!TextUtils.isEmpty(builder.url)) {
            if (builder.method != -1) {
                return builder;
            } else {
                throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
            }
        } else {
            throw new IllegalArgumentException("Missing url");
        }
    }
}
