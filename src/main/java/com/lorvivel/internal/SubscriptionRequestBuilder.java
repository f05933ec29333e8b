/*
 * Builds the authenticated request for v1/subscriptions. The constructor appends the path to the
 * config's URL. buildRequest copies the URL, method, tag, headers and the request's JSON into a
 * RequestBuilder. SubscriptionCallback handles success, and ContainsCheckCallback handles errors
 * using the "identifier exists" string resource. Validation runs only after the builder is filled,
 * so a missing URL or a method of -1 throws before anything is returned.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.standalonesdk.R;

public class SubscriptionRequestBuilder extends AuthenticatedRequest {

    private static final String PATH = "v1/subscriptions";
    public final SubscriptionRequest request;

    public SubscriptionRequestBuilder(RequestConfig config, SubscriptionRequest request) {
        // The path is appended before the superclass stores the config, so config.url read in
        // buildRequest already includes it.
        super(config.appendPath(PATH));
        this.request = request;
    }

    @Override
    public RequestBuilder buildRequest(Object tag) {
         RequestBuilder builder = new RequestBuilder();
         builder.url = config.url;
         builder.method = config.method;
         builder.tag = tag;
         builder.extra = config.tag;
         builder.headers = getHeaders();
         builder.jsonBody = request.toJson();
         builder.successListener = new SubscriptionCallback(config.listener, config.tag);
         // The error handler gets a localized string read from the config's context, so the
         // context must be set before buildRequest runs.
         builder.errorListener = new ContainsCheckCallback(config.listener, config.tag, config.context.getString(R.string.lorvivel_sdk_subscriptions_identifier_exists));
         if (TextUtils.isEmpty(builder.url)) {
             throw new IllegalArgumentException("Missing url");
         }
         if (builder.method == -1) {
             throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
         }
        return builder;
    }

    @Override
    public String getEndpoint() {
        return PATH;
    }
}
