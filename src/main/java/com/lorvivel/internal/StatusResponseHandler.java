package com.lorvivel.internal;

import com.lorvivel.sdk.object.BaseResponseData;

public class StatusResponseHandler extends VolleyResponseHandler {

	public StatusResponseHandler(ResponseListener callback, Object tag) {
		super(callback, tag);
	}
	
	@Override
	public void onResponse(Object response) {
		BaseResponseData result = UserProfileData.parse(response);

		// Only success status codes reach the callback. Any other status gets no callback from
		// this handler.
		if (isSuccessStatus(result.getStatusCode())) {
			if (callback != null) {
				callback.onResultSuccess(result, requestTag);
			}
		} 
	}
}
