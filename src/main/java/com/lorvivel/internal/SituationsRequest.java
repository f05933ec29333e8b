package com.lorvivel.internal;

import android.text.TextUtils;

/**
 * GETs the user's situation at a time given in seconds. The flag asks for the progressive
 * situation; the response is parsed by SituationListener.
 */
public class SituationsRequest extends AuthenticatedRequest {

    public SituationsRequest(RequestConfig config, TimestampedFlag situationTime) {
        super(config.appendPath("v1/users/@bearer/situations?timestamp=" + situationTime.timestamp
                + "&progressive=" + situationTime.flag));
    }

    @Override
    public RequestBuilder buildRequest(Object tag) {
        RequestBuilder builder = new RequestBuilder(null);
        RequestBuilder.setUrl(builder, config.url);
        RequestBuilder.setMethod(builder, config.method);
        builder.tag = tag;
        builder.extra = config.tag;
        builder.authToken = resolveAccessToken();
        builder.successListener = new SituationListener(config.listener, config.tag);
        builder.errorListener = new ErrorResponseListener(config.listener, config.tag);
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
        return "v1/users/@bearer/situations";
    }
}
