/*
 * Volley response handler that parses the response text into SleepProfileData and reports success
 * with the data, or an error message, to the optional ResponseListener along with the request tag.
 */
package com.lorvivel.internal;

import com.lorvivel.resources.insights.SleepProfileData;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.standalonesdk.util.SDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepProfileListener extends VolleyResponseHandler {
	public SleepProfileListener(ResponseListener callback, Object requestTag) {
		super(callback, requestTag);
	}

	@Override
	public void onResponse(Object response) {
		try {
			// Going through toString accepts any response whose text is JSON, whether it arrives
			// as a string or a JSON object.
			JSONObject jsonObject = new JSONObject(response.toString());
			BaseResponseData data = SleepProfileData.fromJson(jsonObject);

			// A non-success status reports error code 1, as a JSON parse failure reports its own
			// error. A null callback is allowed.
			if (isSuccessStatus(data.getStatusCode())) {
				if (callback != null) {
					callback.onResultSuccess(data, requestTag);
				}
			} else {
				notifyError(SDKUtils.errorCodeToString(1));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON failure is reported directly to the callback with a fixed message, not
			// through notifyError.
			if (callback != null) {
				callback.onResultError("Error fetching sleep profile", requestTag);
			}
		}
	}
}
