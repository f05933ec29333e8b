package com.lorvivel.internal;

import android.content.Context;
import android.os.Build;

public class RequestQueueFactory {

	/**
	 * Every call creates a new token scheduler and wrapper: from API 26 the jobs (TokenJobScheduler),
	 * below it the alarms and IntentServices (TokenAlarmScheduler), as the SDK's other job/service
	 * pairs split.
	 */
	public static AccessTokenBroadcaster createRequestQueue(Context context) {
		TokenManager tokenManager = Build.VERSION.SDK_INT >= 26 ? new TokenJobScheduler(context) : new TokenAlarmScheduler(context);

		return new AccessTokenBroadcaster(tokenManager);
	}
}
