/*
 * Stores session and push engagement events in the local engagement store, gated by remote
 * configuration and login state, and checks feature names and values for tagging. Each tag method
 * reads the stored remote configuration, then checks the collector blacklist, then login, then the
 * data-collection switch, and inserts an event only when all pass. Results are the engagement
 * codes that SDKUtils.errorCodeToString maps, with 0 on every path that is not an error, including
 * skipped events.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;

public class EngagementHelper {

	public static int tagSessionEngagement(Context context, boolean isSessionStart) {

        String remoteCollectorsConfig = SecurePreferences.getInstance(context).getRemoteConfiguration();
        RemoteConfig collectorConfig = new RemoteConfig(remoteCollectorsConfig, context);

        // The blacklist check comes first, so a blacklisted collector logs and returns 0 even when
        // no user is logged in.
        if (collectorConfig.isNotInCollectorsBlackList("engagements")) {

            // -2 is the engagement error code for tagging without a logged-in user.
            if (!SecurePreferences.getInstance(context).isLoggedIn()) {
                return -2;
            }

            // Disabled collection is not an error: the event is dropped, the skip is logged and 0
            // is returned.
            if (!isCollectionEnabled(context)) {
                logEngagementIgnored(context, "tagEngagementSession");
                return 0;
            }

            String appVersion = DeviceUtils.getAppVersionName(context);

            SessionEngagement engagement = new SessionEngagement(context);
            // The flag picks the stored action: true gives session_start and false gives
            // session_end.
            engagement.action = isSessionStart ? "session_start" : "session_end";
            engagement.sdkVersion = "5.6.28";
            engagement.appVersion = appVersion;

            new EngagementStore().insertEngagement(context, engagement);
        } else {
            String classTag = "LorvivelEngagementHelper";
            String methodTag = "tagEngagementFeature()";
            String logMessage = "Doesn't collect engagements according to collector black list";

            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, classTag, methodTag, logMessage);
        }

        return 0;
    }

	/**
	 * Same gate order and return codes as tagSessionEngagement, but it stores a PushEngagement and
	 * sets no action.
	 */
	public static int tagPushEngagement(Context context) {

		String remoteCollectorsConfig = SecurePreferences.getInstance(context).getRemoteConfiguration();
		RemoteConfig collectorConfig = new RemoteConfig(remoteCollectorsConfig, context);

		if (collectorConfig.isNotInCollectorsBlackList("engagements")) {

			if (!SecurePreferences.getInstance(context).isLoggedIn()) {
				return -2;
			}

			if (!isCollectionEnabled(context)) {
				logEngagementIgnored(context, "tagEngagementPush");
				return 0;
			}

			String appVersion = DeviceUtils.getAppVersionName(context);

			EngagementEvent engagement = new PushEngagement(context);
			engagement.sdkVersion = "5.6.28";
			engagement.appVersion = appVersion;

			new EngagementStore().insertEngagement(context, engagement);
		} else {
			String classTag = "LorvivelEngagementHelper";
			String methodTag = "tagEngagementFeature()";
			String logMessage = "Doesn't collect engagements according to collector black list";

			Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, classTag, methodTag, logMessage);
		}

		return 0;
	}

	/**
	 * Null or empty values pass. Any other value may have at most 4096 characters, so a
	 * 4097-character value fails.
	 */
	public static boolean isValidEngagementValue(String value) {
		return TextUtils.isEmpty(value) || value.length() <= 4096;
	}

    /**
     * A name passes only when it is non-empty, made only of ASCII letters, digits, underscores and
     * hyphens, and no more than 32 characters long. For example, my-feature_1 passes, while a name
     * with a space or with 33 characters fails.
     */
    public static boolean isValidFeatureName(String featureName) {
        if (TextUtils.isEmpty(featureName)) {
            return false;
        }

        if(!featureName.matches("^[a-zA-Z0-9_-]+$")){
            return false;
        }

        if (featureName.length() <= 32) {
            return true;
        }

        return false;
    }
	
	/**
	 * Parses the stored remote configuration again on every call instead of caching it.
	 */
	public static boolean isCollectionEnabled(Context context) {
		String remoteCollectorsConfig = SecurePreferences.getInstance(context).getRemoteConfiguration();
        RemoteConfig collectorConfig = new RemoteConfig(remoteCollectorsConfig, context);
        
        return collectorConfig.isDataCollectionEnabled();
	}
	
	public static void logEngagementIgnored(Context context, String functionName) {
		Logger.log(context, Logger.Level.DEBUG, Logger.Category.ENGAGEMENT, Logger.Type.DEFAULT, "LorvivelEngagementHelper",
                functionName, "Remote configuration data collection is disabled, Engagement is ignored");
	}
}
