/*
 * Two static helpers for data collection. One requests a server sync of a fixed set of five sync
 * types, as a SyncRequest when a request-id listener is given and otherwise as a plain sync. The
 * other checks whether enough time has passed since a timestamp stored in SecurePreferences.
 */
package com.lorvivel.internal;

import static com.lorvivel.android.utils.Logger.Category.DATA;
import static com.lorvivel.android.utils.Logger.Level.DEBUG;
import static com.lorvivel.android.utils.Logger.Type.SYNC;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

public class DataCollectionUtils {

	public static void syncWithServerIfNecessary(Context appContext, boolean forceSync, SyncSource syncSource,
	                                             RequestIdListener requestIdListener) {
		// Narrowed to the application context before logging and syncing.
		appContext = appContext.getApplicationContext();
		Logger.log(
			appContext,
			DEBUG,
			DATA,
			SYNC,
			"DataCollectionUtils",
			"syncWithServerIfNecessary",
			"syncSource = " + syncSource.name() + ", forceSync = " + forceSync);

		SyncType[] syncTypes = new SyncType[]{SyncType.CHANNELS,
		                                      SyncType.WIFI,
		                                      SyncType.ENGAGEMENTS,
		                                      SyncType.LORVIVEL_USER_ATTRS,
		                                      SyncType.POST_EVENT};

		// Only the SyncRequest path carries the listener; without one, startSync gets the same
		// flags and types.
		if (requestIdListener != null) {
			SyncRequest syncRequest = new SyncRequest(forceSync, syncTypes);
			syncRequest.listener = requestIdListener;
			SyncManager.getInstance().syncWithRequest(appContext, syncSource, syncRequest);
		} else {
			SyncManager.getInstance().startSync(appContext, forceSync, syncSource, syncTypes);
		}
	}

	public static boolean isIntervalElapsed(Context appContext, String timeElapsedKey, long sensitivity) {
		// A missing key reads as 0, so the first check compares the full current time against
		// sensitivity.
		long previousTS = SecurePreferences.getInstance(appContext).prefs.getLong(timeElapsedKey, 0L);
		// For example, with 1000 stored, a time of 4000 and a sensitivity of 3000, 3000 >= 3000
		// returns true.
		return LorvivelTimeStampUtil.getInstance().getTime(appContext) - previousTS >= sensitivity;
	}
}
