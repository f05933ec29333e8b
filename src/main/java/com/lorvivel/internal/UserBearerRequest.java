package com.lorvivel.internal;

import android.text.TextUtils;

public class UserBearerRequest extends AuthenticatedRequest {

    public UserBearerRequest(SyncContext syncContext) {
        // This path must match the getEndpoint literal, so change both together.
        super(syncContext.appendPath("v1/users/@bearer"));
    }



    @Override
    public String getEndpoint() {
        return "v1/users/@bearer";
    }

    @Override
    public NetworkRequestBuilder buildRequest(Object requestId) {
        NetworkRequestBuilder builder = new NetworkRequestBuilder(null);
        NetworkRequestBuilder.setUrl(builder, syncContext.url);
        NetworkRequestBuilder.setMethod(builder, syncContext.method);
        builder.requestId = requestId;
        builder.requestExtraData = syncContext.extra;

        // user bearer distinguish
        builder.authToken = resolveAccessToken();
        builder.successListener = new UserDetailsResponseHandler(syncContext.listener, syncContext.extra);
        builder.errorListener = new ErrorResponseListener(syncContext.listener, syncContext.extra);
        // Validated after the builder is filled, so an empty url or a method of -1 throws.
        if (TextUtils.isEmpty(builder.url)) {
            throw new IllegalArgumentException("Missing url");
        }
        if (builder.method == -1) {
            throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
        }
        return builder;
    }

}
