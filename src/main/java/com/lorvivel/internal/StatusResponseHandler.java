package com.lorvivel.internal;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.standalonesdk.util.SDKUtils;

public class StatusResponseHandler extends VolleyResponseHandler {

	public StatusResponseHandler(ResponseListener callback, Object tag) {
		super(callback, tag);
	}
	
	@Override
	public void onResponse(Object response) {
		BaseResponseData result = UserProfileData.parse(response);

		// Only success status codes reach the success callback. Any other status reports error
		// code 1.
		if (isSuccessStatus(result.getStatusCode())) {
			if (callback != null) {
				callback.onResultSuccess(result, requestTag);
			}
		} else {
			notifyError(SDKUtils.errorCodeToString(1));
		}
	}
}
