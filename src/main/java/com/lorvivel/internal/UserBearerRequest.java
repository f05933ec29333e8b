/*
 * Builds an authenticated request for the v1/users/@bearer endpoint, appended to the given
 * config's path. buildRequest copies url and method from config into a RequestBuilder, attaches
 * the resolved access token and the user-details and error listeners, then rejects a missing url
 * or a method of -1.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

public class UserBearerRequest extends AuthenticatedRequest {

    public UserBearerRequest(RequestConfig syncContext) {
        super(syncContext.appendPath("v1/users/@bearer"));
    }



    @Override
    public String getEndpoint() {
        return "v1/users/@bearer";
    }

    @Override
    public RequestBuilder buildRequest(Object requestId) {
        RequestBuilder builder = new RequestBuilder(null);
        RequestBuilder.setUrl(builder, config.url);
        RequestBuilder.setMethod(builder, config.method);
        // The tag carries the caller's requestId, while extra carries config.tag.
        builder.tag = requestId;
        builder.extra = config.tag;

        // user bearer distinguish
        builder.authToken = resolveAccessToken();
        builder.successListener = new UserDetailsResponseHandler(config.listener, config.tag);
        builder.errorListener = new ErrorResponseListener(config.listener, config.tag);
        if (TextUtils.isEmpty(builder.url)) {
            throw new IllegalArgumentException("Missing url");
        }
        if (builder.method == -1) {
            throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
        }
        return builder;
    }

}
