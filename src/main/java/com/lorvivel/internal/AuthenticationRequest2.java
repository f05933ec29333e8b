/*
 * Builds the request that sends a phone identity to the authentications endpoint. The constructor
 * appends the endpoint to the config path, and buildRequest fills a RequestBuilder from the
 * config, the identity's JSON and two response handlers, then checks the URL and method.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

public class AuthenticationRequest2 extends ApiRequest2<PhoneIdentity> {
	
	private static final String ENDPOINT = "api/v1/authentications";
	
	public PhoneIdentity authInfo;
	
	public AuthenticationRequest2(RequestConfig getConfig, PhoneIdentity authInfo) {
		super(getConfig.appendPath(ENDPOINT));
		this.authInfo = authInfo;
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
		builder.jsonBody = authInfo.toJson();
		// StatusResponseHandler forwards to the listener only on a success status code and reports
		// error code 1 for any other status.
		builder.successListener = new StatusResponseHandler(config.listener, config.tag);
		builder.errorListener = new CallbackRequest(config.listener, config.tag);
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
