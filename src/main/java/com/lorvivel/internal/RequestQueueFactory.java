package com.lorvivel.internal;

import android.content.Context;

public class RequestQueueFactory {

	/**
	 * Every call creates a new TokenJobScheduler and wrapper.
	 */
	public static AccessTokenBroadcaster createRequestQueue(Context context) {
		TokenJobScheduler networkReceiver = new TokenJobScheduler(context);

		return new AccessTokenBroadcaster(networkReceiver);
	}
}
