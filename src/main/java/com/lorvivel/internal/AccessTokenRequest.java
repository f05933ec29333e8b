/*
 * Builds an authenticated request for the "v1/access_tokens" path, which is appended to the given
 * config, and can carry an explicit access token. buildRequest copies the url, method, body and
 * tag into a RequestBuilder and attaches the token from resolveAccessToken. It wraps
 * config.listener in success and error handlers before it validates the result.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

public class AccessTokenRequest extends AuthenticatedRequest {

    public String accessToken;

    public AccessTokenRequest(RequestConfig request, String accessToken) {
        super(request.appendPath("v1/access_tokens"));
        this.accessToken = accessToken;
    }

    @Override
    public RequestBuilder buildRequest(Object body) {
        RequestBuilder builder = new RequestBuilder(null);
        RequestBuilder.setUrl(builder, config.url);
        RequestBuilder.setMethod(builder, config.method);
        builder.body = body;
        builder.tag = config.tag;
        // A non-null token passed to the constructor wins; a null one falls back to the
        // superclass's own resolution.
        builder.authToken = resolveAccessToken();
        ResponseListener listener = config.listener;
        Object tag = config.tag;
        builder.successListener = new VolleyResponseHandler(listener, tag);
        builder.errorListener = new ErrorResponseListener(listener, tag);
        // Validation runs only after every field is copied, so an empty url or a method of -1
        // throws IllegalArgumentException.
        if (TextUtils.isEmpty(builder.url)) {
            throw new IllegalArgumentException("Missing url");
        }
        if (builder.method == -1) {
            throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
        }
        return builder;
    }

    @Override
    public String resolveAccessToken() {

        if (accessToken != null) {
            return accessToken;
        }

        return super.resolveAccessToken();
    }


    @Override
    public String getEndpoint() {
        return "v1/access_tokens";
    }

}
