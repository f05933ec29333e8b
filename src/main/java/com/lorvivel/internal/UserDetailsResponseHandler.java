/*
 * Parses a raw response into user details and passes them to the listener as a success when the
 * base class accepts the status code. Otherwise it reports a fixed error message without the code.
 * Both paths carry the request tag, and a null listener is skipped.
 */
package com.lorvivel.internal;

import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.sdk.object.BaseResponseData;

public class UserDetailsResponseHandler extends VolleyResponseHandler {

	public UserDetailsResponseHandler(ResponseListener callback, Object tag) {
		super(callback, tag);
	}

	@Override
	public void onResponse(Object object) {
		BaseResponseData parsed = UserDetails.fromJson(object);
		if (isSuccessStatus(parsed.getStatusCode())) {
			ResponseListener callback = this.callback;
			if (callback != null) {
				callback.onResultSuccess(parsed, requestTag);
			}
		} else {
			ResponseListener callback = this.callback;
			if (callback != null) {
				callback.onResultError("Error fetching user details", requestTag);
			}
		}
	}
}
