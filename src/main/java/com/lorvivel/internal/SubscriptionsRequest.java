/*
 * Builds an authenticated request for subscriptions with a pageSize=100 query. It attaches the
 * access token and a SubscriptionListHandler that receives the config label as the app UID.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

public class SubscriptionsRequest extends AuthenticatedRequest {

	private static final String ENDPOINT = "v1/subscriptions?pageSize=100";
	
	public SubscriptionsRequest(RequestConfig config, String apiUrl) {
		super(config.appendPath(ENDPOINT));
	}
	
	@Override
	public RequestBuilder buildRequest(Object tag) {
		String url = config.url;
		int method = config.method;
		RequestBuilder builder = new RequestBuilder(null);
		RequestBuilder.setUrl(builder, url);
		RequestBuilder.setMethod(builder, method);
		builder.tag = tag;
		builder.extra = config.tag;
		// The token is resolved each time the request is built, not when the object is
		// constructed.
		builder.authToken = resolveAccessToken();
		builder.successListener = new SubscriptionListHandler(config.listener, config.tag, config.label);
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
		// Returns the path without the pageSize query that ENDPOINT carries.
		return "v1/subscriptions";
	}
}
