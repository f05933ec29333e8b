/*
 * Builds a request to the significant_nodes endpoint that sets only the URL, method, tags and a
 * retry policy, then checks the URL and method before returning it. The Volley DefaultRetryPolicy
 * takes an initial timeout, a maximum retry count and a backoff multiplier. A maximum of -1 leaves
 * no retry attempts, because a retry happens only while the count used so far does not exceed that
 * maximum.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;

public class SignificantNodesRequest extends ApiRequest2 {
	
	private static final String ENDPOINT = "/api/v2/significant_nodes";

	public SignificantNodesRequest(RequestConfig config) {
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
		
		//without retry
		builder.retryPolicy = new DefaultRetryPolicy(0, -1, 1f);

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
