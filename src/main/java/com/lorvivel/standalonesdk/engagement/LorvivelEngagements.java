package com.lorvivel.standalonesdk.engagement;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.EngagementEvent;
import com.lorvivel.internal.EngagementHelper;
import com.lorvivel.internal.EngagementStore;
import com.lorvivel.internal.FeatureEngagement;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.SecurePreferences;

/**
 * Tags the app's feature engagements. They are stored locally and uploaded by EngagementSync. The
 * tag methods return 0 when the engagement is stored or skipped by configuration, and otherwise
 * the negative code SDKUtils.errorCodeToString describes: -1 missing parameter, -2 not logged in,
 * -4 invalid value. The feature name travels as the app gives it.
 */
public class LorvivelEngagements {

    /**
     * Tags an action the user took on a feature, e.g. SNOOZE on a reminder.
     *
     * @param instanceId optional id of the feature's instance
     * @param value      optional value, at most 4096 characters
     */
    public static int tagEngagementFeature(Context context, String featureName, String instanceId,
                                           EngagementFeatureAction action, String value) {
        if (context == null || TextUtils.isEmpty(featureName) || action == null) {
            return -1;
        }
        FeatureEngagement engagement = new FeatureEngagement(context);
        engagement.action = action.name().toLowerCase();
        return tagEngagement(context, "tagEngagementFeature()", engagement, featureName, instanceId, value);
    }

    /**
     * Tags an attempt to use a feature.
     *
     * @param instanceId optional id of the feature's instance
     * @param value      optional value, at most 4096 characters
     */
    public static int tagEngagementAttempt(Context context, String featureName, String instanceId, String value) {
        if (context == null || TextUtils.isEmpty(featureName)) {
            return -1;
        }
        return tagEngagement(context, "tagEngagementAttempt()", new EngagementEvent(context), featureName, instanceId, value);
    }

    /**
     * The same checks in the same order as EngagementHelper's session and push tags, plus the
     * value check.
     */
    private static int tagEngagement(Context context, String method, EngagementEvent engagement,
                                     String featureName, String instanceId, String value) {
        RemoteConfig collectorConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);
        if (!collectorConfig.isNotInCollectorsBlackList("engagements")) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                    "LorvivelEngagements", method, "Doesn't collect engagements according to collector black list");
            return 0;
        }
        if (!SecurePreferences.getInstance(context).isLoggedIn()) {
            return -2;
        }
        if (!EngagementHelper.isValidEngagementValue(value)) {
            return -4;
        }
        if (!EngagementHelper.isCollectionEnabled(context)) {
            EngagementHelper.logEngagementIgnored(context, method);
            return 0;
        }

        engagement.label = featureName;
        engagement.instanceId = instanceId;
        engagement.value = value;
        engagement.sdkVersion = "5.6.28";
        engagement.appVersion = DeviceUtils.getAppVersionName(context);
        new EngagementStore().insertEngagement(context, engagement);
        return 0;
    }
}
