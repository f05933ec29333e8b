/*
 * Request for the daily summary endpoint. The constructor adds the path, with the date URL-encoded
 * as a query parameter, to the config. buildRequest copies url and method from that config into a
 * RequestBuilder wired to a DailySummaryListener and an ErrorResponseListener.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

public class DailySummaryRequest extends AuthenticatedRequest {

    public static final String PATH = "v1/users/profile/daily_summary";

    public DailySummaryRequest(RequestConfig context, String date)
    {
        super(context.appendPath(PATH + "?date=" +
                ApiRequest2.urlEncode(date)));
    }

    @Override
    public RequestBuilder buildRequest(Object result)
    {
        RequestBuilder builder = new RequestBuilder();
        RequestBuilder.setUrl(builder, config.url);
        RequestBuilder.setMethod(builder, config.method);
        builder.tag = result;
        builder.extra = config.tag;
        builder.authToken = resolveAccessToken();
        builder.successListener = new DailySummaryListener(config.listener, config.tag);
        builder.errorListener = new ErrorResponseListener(config.listener, config.tag);
        // These checks run after every field is set, so a missing url or a method left at -1 (the
        // RequestBuilder default) throws instead of returning a builder.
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
