/*
 * Resolves an integer event type to a feature name and, for in-app purchase types, an extra value
 * string. It then tags the result with LorvivelEngagements, either as a feature use with an action
 * or as an attempt. Both public entry points share the same two lookups. getFeatureNameByType
 * decides whether anything is tagged at all, and getValueString decides whether a value is
 * attached. Types without a name are dropped silently, and every type outside 24 to 30 is tagged
 * with a null value.
 */
package com.pridevex.mydays;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;
import com.lorvivel.standalonesdk.engagement.LorvivelEngagements;

/**
 * Maps the app's integer event types to Lorvivel engagement feature names and tags them through
 * LorvivelEngagements. All members are static.
 */
public class LorvivelEngagementWrapper {

    /**
     * Event type codes run 1 to 30 with no gaps or duplicates. Each code needs a case in
     * getFeatureNameByType; without one, triggerEngagement and triggerEngagementAttempt ignore it
     * and raise no error. Codes 1 to 7 cover app opening, the Settings screen and the logging
     * actions.
     */
    final static int TYPE_APP_IS_OPENED = 1;
    final static int TYPE_SETTING_IS_PRESSED = 2;
    final static int TYPE_START_PERIOD_LOGGING = 3;
    final static int TYPE_END_PERIOD_LOGGING = 4;
    final static int TYPE_SEX_LOGGING = 5;
    final static int TYPE_OVULATION_LOGGING = 6;
    final static int TYPE_PILL_LOGGING = 7;

    /**
     * Notification reminder types, which NotificationDismissReceiver tags with the CLOSE action
     * when a regular reminder notification is dismissed.
     */
    final static int TYPE_NOTIFICATION_PILL_REMINDER = 8;
    final static int TYPE_NOTIFICATION_PERIOD_REMINDER = 9;
    final static int TYPE_NOTIFICATION_OVULATION_REMINDER = 10;

    final static int TYPE_SETTING_DAILY_PILL_REMINDER = 11;
    final static int TYPE_SETTING_PERIOD_REMINDER = 12;
    final static int TYPE_SETTING_OVULATION_REMINDER = 13;


    /**
     * Types 14 to 18 map to the locdialog1_ feature names and types 19 to 23 map to the
     * locdialog2_ names, one name per dialog event.
     */
    final static int TYPE_PERMISISON_DIALOG_OPEN = 14;
    final static int TYPE_BACK_PRESS_ON_PERMISSION_DIALOG = 15;
    final static int TYPE_USER_GRANT_LOC_PERMISSION = 16;
    final static int TYPE_USER_REJECTED_LOC_PERMISSION = 17;
    final static int TYPE_USER_OPTED_OUT_LOCATION = 18;

    final static int TYPE_PERMISSION_DIALOG2_OPEN = 19;
    final static int TYPE_BACK_PRESS_ON_PERMISSION_DIALOG2 = 20;
    final static int TYPE_USER_GRANT_LOC_PERMISSION_DIALOG_2 = 21;
    final static int TYPE_USER_REJECTED_LOC_PERMISSION_DIALOG_2 = 22;
    final static int TYPE_USER_PRESSED_LATER_ON_DIALOG2 = 23;

    /**
     * Types 24 to 30 are the only ones for which getValueString builds a value, so only these
     * engagements carry the ad counters read from preferences.
     */
    final static int TYPE_INAPP_PRESSED_NO_THANKS = 24;
    final static int TYPE_INAPP_PRESSED_NEVER_SHOW_AGAIN = 25;
    final static int TYPE_INAPP_PRESSED_REMOVE_ADS = 26;
    final static int TYPE_INAPP_BOUGHT_MONTHLY = 27;
    final static int TYPE_INAPP_BOUGHT_YEARLY = 28;
    final static int TYPE_INAPP_BOUGHT_QUARTER = 29;
    final static int TYPE_INAPP_USER_PRESSED_UPGRADE_ICON = 30;

    /**
     * Trigger the Lorvivel Engagement feature with the given type and
     * associated action.
     * Please note if we get back a null feature name, we don't trigger
     * the actual engagement.
     */
    public static void triggerEngagement(Context context, int type, EngagementFeatureAction action) {
        // Null for any type without a case, which skips tagging entirely.
        String featureName = getFeatureNameByType(type);
        if (featureName != null){// we received a feature type
            String valueString = getValueString(context, type);
            // Non-in-app types get an empty string from getValueString, and that empty string is
            // sent as null rather than as an empty value.
            if (TextUtils.isEmpty(valueString))
                LorvivelEngagements.tagEngagementFeature(context, featureName, null, action, null);
            else
                LorvivelEngagements.tagEngagementFeature(context, featureName, null, action, valueString);

        }
    }

    /**
     * Tags an attempt instead of a feature use, so no EngagementFeatureAction is passed; the name
     * lookup and the value rules match triggerEngagement.
     */
    public static void triggerEngagementAttempt(Context context, int type) {
        String featureName = getFeatureNameByType(type);
        if (featureName != null){// we received a feature type
            String valueString = getValueString(context, type);
            if (TextUtils.isEmpty(valueString))

                LorvivelEngagements.tagEngagementAttempt(context, featureName, null, null);
             else
                LorvivelEngagements.tagEngagementAttempt(context, featureName, null, valueString);

        }
    }

    /**
     * For types 24 to 30, builds "<random_ads_interval>_<interstitial_counter>" from the
     * in_app_prefs preferences; every other type gets an empty string. With nothing stored, the
     * defaults give "2_0"; an interval of 5 and a counter of 3 give "5_3". The preferences are
     * read on every call, so the value reflects the counters at the moment of tagging.
     */
    private static String getValueString(Context context, int type) {
        String value = "";
        switch (type) {
            // The seven in-app types share one block by falling through, so adding a type to this
            // group makes its engagement carry the counter value.
            case TYPE_INAPP_PRESSED_NO_THANKS:
            case TYPE_INAPP_PRESSED_NEVER_SHOW_AGAIN:
            case TYPE_INAPP_PRESSED_REMOVE_ADS:
            case TYPE_INAPP_BOUGHT_MONTHLY:
            case TYPE_INAPP_BOUGHT_QUARTER:
            case TYPE_INAPP_BOUGHT_YEARLY:
            case TYPE_INAPP_USER_PRESSED_UPGRADE_ICON: {
                SharedPreferences appPrefs = context.getSharedPreferences("in_app_prefs", Context.MODE_PRIVATE);
                value = appPrefs.getInt("random_ads_interval", 2)
                        + "_" +
                        appPrefs.getInt("interstitial_counter", 0);
            }
        }

        return value;
    }


    /**
     * Returns the feature name sent to LorvivelEngagements, or null when the type is unknown; that
     * null is what lets both triggers skip unrecognised types.
     */
    @Nullable
    private static String getFeatureNameByType(int type) {
        String feature = null;
        switch (type)
        {
            // These strings are passed verbatim as the feature name, so editing one makes later
            // events tag under a different feature than earlier ones.
            case TYPE_APP_IS_OPENED:
                feature = "User has opened MyDays app";
                break;
            case TYPE_SETTING_IS_PRESSED:
                feature = "User opened Settings screen";
                break;
            case TYPE_START_PERIOD_LOGGING:
                feature = "User is logging start period";
                break;
            case TYPE_END_PERIOD_LOGGING:
                feature = "User is logging end period";
                break;
            case TYPE_SEX_LOGGING:
                feature = "User is logging sex";
                break;
            case TYPE_OVULATION_LOGGING:
                feature = "User is logging ovulation";
                break;
            case TYPE_PILL_LOGGING:
                feature = "User is logging took pill";
                break;
            case TYPE_NOTIFICATION_PILL_REMINDER:
                feature = "Pill reminder notification interaction";
                break;
            case TYPE_NOTIFICATION_PERIOD_REMINDER:
                feature = "Period reminder notification interaction";
                break;
            case TYPE_NOTIFICATION_OVULATION_REMINDER:
                feature = "Ovulation reminder notification interaction";
                break;
            case TYPE_SETTING_DAILY_PILL_REMINDER:
                feature = "pill reminder switch from settings interaction";
                break;
            case TYPE_SETTING_PERIOD_REMINDER:
                feature = "period reminder switch from settings interaction";
                break;
            case TYPE_SETTING_OVULATION_REMINDER:
                feature = "ovulation reminder switch from settings interaction";
                break;
            // From here on the names use a short snake_case form with one prefix per dialog or
            // screen: locdialog1_, locdialog2_ and inapp_.
            case TYPE_PERMISISON_DIALOG_OPEN:
                feature = "locdialog1_open";
                break;
            case TYPE_BACK_PRESS_ON_PERMISSION_DIALOG:
                feature = "locdialog1_btn_back";
                break;
            case TYPE_USER_GRANT_LOC_PERMISSION:
                feature = "locdialog1_location_on";
                break;
            case TYPE_USER_REJECTED_LOC_PERMISSION:
                feature = "locdialog1_location_off";
                break;
            case TYPE_USER_OPTED_OUT_LOCATION:
                feature = "locdialog1_location_opt_out";
                break;
            case TYPE_PERMISSION_DIALOG2_OPEN:
                feature = "locdialog2_open";
                break;
            case TYPE_BACK_PRESS_ON_PERMISSION_DIALOG2:
                feature = "locdialog2_btn_back";
                break;
            case TYPE_USER_GRANT_LOC_PERMISSION_DIALOG_2:
                feature = "locdialog2_location_on";
                break;
            case TYPE_USER_REJECTED_LOC_PERMISSION_DIALOG_2:
                feature = "locdialog2_location_opt_out";
                break;
            case TYPE_USER_PRESSED_LATER_ON_DIALOG2:
                feature = "locdialog2_btn_later";
                break;
            case TYPE_INAPP_PRESSED_NO_THANKS:
                feature = "inapp_no_thanks";
                break;
            case TYPE_INAPP_PRESSED_NEVER_SHOW_AGAIN:
                feature = "inapp_never_again";
                break;
            case TYPE_INAPP_PRESSED_REMOVE_ADS:
                feature = "inapp_remove_ads";
                break;
            case TYPE_INAPP_BOUGHT_MONTHLY:
                feature = "inapp_buy_monthly";
                break;
            case TYPE_INAPP_BOUGHT_YEARLY:
                feature = "inapp_buy_yearly";
                break;
            case TYPE_INAPP_BOUGHT_QUARTER:
                feature = "inapp_buy_quarter";
                break;
            case TYPE_INAPP_USER_PRESSED_UPGRADE_ICON:
                feature = "inapp_upgrade_icon";
                break;
            // Any unlisted value, including 0 or a negative code, leaves feature null.
            default:
                break;
        }
        return feature;
    }
}
