package com.lorvivel.internal;

import android.text.TextUtils;

public class SleepProfileRequest extends AuthenticatedRequest {

    /**
     * Both dates are URL-encoded into the query string. getEndpoint still returns the bare path.
     */
    public SleepProfileRequest(RequestConfig config, String startTime,String endTime) {
        super(
                config.appendPath("v1/users/profile/sleep?start_date=" + ApiRequest2.urlEncode(startTime) + "&end_date=" + ApiRequest2.urlEncode(endTime))
        );
    }
    /**
     * The builder is filled in before validation. A missing URL or a method of -1 throws
     * IllegalArgumentException.
     */
    @Override
    public RequestBuilder buildRequest(Object tag) {
        RequestBuilder builder = new RequestBuilder(null);
        RequestBuilder.setUrl(builder, config.url);
        RequestBuilder.setMethod(builder, config.method);
        builder.tag = tag;
        builder.extra = config.tag;
        builder.authToken = resolveAccessToken();
        // Success and error both report to config.listener with config.tag.
        builder.successListener = new SleepProfileListener(config.listener, config.tag);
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
        return "v1/users/profile/sleep";
    }
}
