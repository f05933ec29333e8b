/*
 * Builds an authenticated request that sends a JSON object of user attributes to the current
 * user's attributes endpoint, with response caching turned off.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

import org.json.JSONObject;

public class UserAttributesRequest extends AuthenticatedRequest {
	
	private static final String ENDPOINT = "v1/users/current/attributes";
	
	public JSONObject attributes;
	
	public UserAttributesRequest(RequestConfig config, JSONObject attributes) {
		super(config.appendPath(ENDPOINT));
		this.attributes = attributes;
	}
	
	@Override
	public RequestBuilder buildRequest(Object tag) {
		String url = config.url;
		int method = config.method;
		RequestBuilder builder = new RequestBuilder(null);
		RequestBuilder.setUrl(builder, url);
		RequestBuilder.setMethod(builder, method);
		// Success goes to the plain VolleyResponseHandler, not to a parsing subclass as in the
		// other requests.
		builder.successListener = new VolleyResponseHandler(config.listener, config.tag);
		builder.errorListener = new ErrorResponseListener(config.listener, config.tag);
		builder.authToken = resolveAccessToken();
		// With caching off, Volley neither serves nor stores a cached response, so every call
		// reaches the server.
		RequestBuilder.setShouldCache(builder, false);
		builder.jsonBody = attributes;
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
		return ENDPOINT;
	}
}
