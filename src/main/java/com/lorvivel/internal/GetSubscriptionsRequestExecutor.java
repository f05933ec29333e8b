/*
 * Fetches the user's subscriptions with an authenticated GET and reports the outcome through a
 * GetSubscriptionsRequestCallbacks. execute checks, in order, network availability, whether the
 * remote configuration allows "v1/subscriptions", and that an access token exists; the first
 * failed check reports its error code and stops. Otherwise it sends a SubscriptionsRequest whose
 * listener either turns a server error string into a code or passes the subscription list on. Both
 * outcomes read the callbacks from a field, so a later execute call redirects the replies of an
 * earlier request still in flight.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelUtil;
import com.lorvivel.standalonesdk.util.SDKUtils;

public class GetSubscriptionsRequestExecutor {
	public Context context;
	public GetSubscriptionsRequestCallbacks callbacks;

	public GetSubscriptionsRequestExecutor(Context context) {
		this.context = context;
	}

	public void execute(final GetSubscriptionsRequestCallbacks callbacks, String clientAppId) {
		// Stored before the checks so that notifyError, which reads this field, can reach the
		// caller on an early failure.
		this.callbacks = callbacks;
		final String accessToken = SecurePreferences.getInstance(context).getAccessToken();
		if (!DeviceUtils.isNetworkAvailable(this.context)) {
			notifyError(3);
			return;
		}
		if (!new RemoteConfig(SecurePreferences.getInstance(this.context).getRemoteConfiguration(), context).isExposedApiAllowed("v1/subscriptions")) {
			this.notifyError(41);
			return;
		}
		if (TextUtils.isEmpty(accessToken)) {
			this.notifyError(7);
			return;
		}

		ResponseListener responseListener = new ResponseListener() {
			@Override
			public void onResultError(String error, Object tag) {
				notifyError(LorvivelUtil.StringCodeToErrorCode(error));
			}

			@Override
			public void onResultSuccess(BaseResponseData data, Object tag) {
				SubscriptionsResponse response = (SubscriptionsResponse) data;
				Logger.log(GetSubscriptionsRequestExecutor.this.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSubscriptionsRequestExecutor", "notifySuccess()", "SUCCESS");
				try {
					GetSubscriptionsRequestCallbacks callbacks = GetSubscriptionsRequestExecutor.this.callbacks;
					if (callbacks != null) {
						callbacks.onSuccess(response.subscriptions);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};

		String baseUrl = ServerUrlProvider.getApiBaseUrl(context);
		RequestConfig requestConfig = new RequestConfig(context, clientAppId, baseUrl, Request.Method.GET,
				responseListener);
		SubscriptionsRequest request = new SubscriptionsRequest(requestConfig, accessToken);
		request.execute();
	}

	/**
	 * Logs the code as text, then calls onFailure with an empty Bundle. With no callbacks set only
	 * the log is written, and a RemoteException from the callback is just printed.
	 */
	public void notifyError(int error) {
		Logger.log(this.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSubscriptionsRequestExecutor", "notifyError()", "FAILED: ServerError: " + SDKUtils.errorCodeToString(error));

		try {
			if (this.callbacks != null) {
				this.callbacks.onFailure(new Bundle(), error);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
