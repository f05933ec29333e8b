/*
 * Base for sync jobs on a secondary schedule. canSync decides from login, the running state, a
 * background-sync preference and the time since the last sync of this type, using maximum and
 * minimum intervals from remote config with defaults. runSecondarySync logs the attempt and sends
 * the request for the current source. Scheduled runs are relabeled as secondary-collection runs at
 * construction.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONObject;

public abstract class SecondarySyncJob extends BaseSyncTask {
	
	public SecondarySyncJob(Context context, boolean isForceSync, SyncSource source,
							SyncCallback syncListener) {
		
		super(context, isForceSync, source, syncListener);
		logTag = "SecondarySync";
		
		// After this remap, isSecondarySyncDue and the request that is sent see
		// SyncSecondaryCollections instead of ScheduledSync.
		if (source == SyncSource.ScheduledSync) {
			this.source = SyncSource.SyncSecondaryCollections;
		}
	}

	public void runSecondarySync(String url, int method, JSONObject body, String syncUrl) {
		String logType = getSyncType().name();
		boolean isForceSync = isForced;
		int chunk = chunkNumber;
		String logMessage = "Type: " + logType + " isForceSync: " + isForceSync + " Chunk: " + chunk;

		RequestConfig requestConfig = new RequestConfig(context, url, method, null, this);

		logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, "SecondarySync", "sync", logMessage);
		NetworkRequestWrapper.sendSyncRequest(requestConfig, body, syncUrl, source);
	}

	@Override
	public long getSyncInterval() {
		RemoteConfig rc = getRemoteConfig();
		// -1 means the max_secondary_sync field is absent. The default is 28800000 ms, which is 8
		// hours.
		long interval = rc.getGlobalInterval("max_secondary_sync");

		if (interval == -1L) {
			Logger.log(rc.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
					Logger.Type.DEFAULT, rc.TAG, "getAllowedSyncInterval()",
					"'max_secondary_sync' field does not exist in remote config - using default interval: 28800000");
			interval = 28800000L;
		} else {
			Logger.log(rc.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
					Logger.Type.DEFAULT, rc.TAG, "getAllowedSyncInterval()",
					"'max_secondary_sync' interval parameter found, interval time: " + interval);
		}

		return interval;
	}

	@Override
	public boolean canSync() {
		boolean shouldSync = false;
		// A logged-in user, no run in progress and background sync enabled are all required; if
		// any is missing the result stays false.
		if (SecurePreferences.getInstance(context).isLoggedIn() && !isRunning && isSyncEnabled()) {
			// The last sync time is stored under the sync type's name, so each sync type is timed
			// separately.
			long lastSyncDate = SecurePreferences.getInstance(context).getLongValue(getSyncType().name());
			long currentTime = LorvivelTimeStampUtil.getInstance().getTime(context);
			long timeSinceLastSync = currentTime - lastSyncDate;

			// Once the gate passes, reaching the maximum interval is enough. Between the minimum
			// and the maximum, a sync also needs a router connection and a remote config that
			// allows this source. With the defaults, 9 hours since the last sync passes, 5 hours
			// passes only under those two conditions, and 2 hours fails.
			if (timeSinceLastSync >= getSyncInterval()) {
				shouldSync = true;
			} else if (timeSinceLastSync >= getMinSyncInterval()) {
				shouldSync = DeviceUtils.isConnectedToRouter(context) && isSecondarySyncDue();
			}
		}

		String logType = getSyncType().name();
		boolean isForceSync = isForced;
		String logMessage = "Type: " + logType + " isForceSync: " + isForceSync + " shouldRun: " + shouldSync;

		logger.log(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SYNC, logTag, "shouldSync", logMessage);

		return shouldSync;
	}

	public long getMinSyncInterval() {
		RemoteConfig rc = getRemoteConfig();
		long interval = rc.getGlobalInterval("min_secondary_sync");

		if (interval == -1L) {
			Logger.log(rc.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
					Logger.Type.DEFAULT, rc.TAG, "getAllowedSyncInterval()",
					"'min_secondary_sync' field does not exist in remote config - using default interval: 10800000");
			// Same -1 rule; the default of 10800000 ms is 3 hours.
			interval = 10800000L;
		} else {
			Logger.log(rc.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
					Logger.Type.DEFAULT, rc.TAG, "getAllowedSyncInterval()",
					"'min_secondary_sync' interval parameter found, interval time: " + interval);
		}

		return interval;
	}

	public boolean isSecondarySyncDue() {
		String remoteConfig = SecurePreferences.getInstance(context).getRemoteConfiguration();
		RemoteConfig rc = new RemoteConfig(remoteConfig, context);
		boolean isSecondarySyncDue = false;
		// When remote config disables sync, the source is never checked and the result is false.
		if (rc.isSyncEnabled()) {
			isSecondarySyncDue = rc.isSyncSourceAllowed(source);
		}

		return isSecondarySyncDue;
	}

	@Override
	public void onResultError(String response, Object tag) {
		super.onResultError(response, tag);
	}

	public boolean isSyncEnabled() {
		// Background sync counts as enabled exactly when the stored background-log-force
		// preference is true.
		return SecurePreferences.getInstance(context).shouldSendBackgroundLogForce();
	}
}
