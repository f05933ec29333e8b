/*
 * Handles notification dismiss broadcasts according to their action. CTA_NOTIFICATION logs an
 * analytics event chosen by notification ID. REGULAR_NOTIFICATION tags a CLOSE engagement for the
 * reminder type carried in the intent. Any other action, or an empty one, is ignored.
 */
package com.pridevex.mydays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;

public class NotificationDismissReceiver extends BroadcastReceiver {

    /**
     * Senders must set one of these as the intent action, because the switch compares against them
     * exactly.
     */
    public static final String REGULAR_NOTIFICATION = "REGULAR_NOTIFICATION";
    public static final String CTA_NOTIFICATION = "CTA_NOTIFICATION";


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (!TextUtils.isEmpty(action)){
            switch(action){
                case CTA_NOTIFICATION:
                    handleCTANotification(context, intent);
                    break;
                case REGULAR_NOTIFICATION:
                    handleRegularNotificaiton(context, intent);
            }

        }
    }

    private void handleCTANotification(Context context, Intent intent) {
        // A missing ID reads as -1, which matches no case.
        int notificationId = intent.getIntExtra("com.pridevex.mydays.notificationId", -1);
        Log.i("CTA_DISMISS", "CALLED with notificaiton ID: "+ notificationId);
        // IDs 7752, 7753, 7754 and 7756 append a suffix, so 7752 gives
        // "reminder_cancel_notify_period_type_a". IDs 7750 and 7751 replace the whole name, and
        // any other ID logs the bare "reminder_cancel_notify".
        String analyticsEventString = "reminder_cancel_notify";
        switch (notificationId){
            case 7752:
                analyticsEventString += "_period_type_a";
                break;
            case 7753:
                analyticsEventString += "_period_type_b";
                break;
            case 7754:
                analyticsEventString += "_ovulation__type_a";
                break;
            case 7756:
                analyticsEventString += "_ovulation_type_b";
                break;
            case 7750:
                analyticsEventString = "reminder_cancel_notify_never_logged_period";
                break;
            case 7751:
                analyticsEventString = "reminder_cancel_notify_logged_period_32_days";
                break;
        }
        Analytics.logEvent(context, analyticsEventString);
    }

    private void handleRegularNotificaiton(Context context, Intent intent) {
        // Without extras the intent carries no reminder type, so nothing is tagged.
        if (intent.getExtras() != null)
        {
            String remindersTypeString = intent.getStringExtra("com.pridevex.mydays.reminderTypeName");

            if (remindersTypeString != null)
            {
                // Compared against reminder type names such as DailyPill and Period; an unmatched
                // value tags nothing.
                switch (remindersTypeString)
                {
                    case "DailyPill":
                        // Each case maps to the matching notification engagement type and always
                        // uses the CLOSE action, since this path reports a dismiss.
                        LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(), LorvivelEngagementWrapper.TYPE_NOTIFICATION_PILL_REMINDER, EngagementFeatureAction.CLOSE);
                        break;
                    case "Period":
                        LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(), LorvivelEngagementWrapper.TYPE_NOTIFICATION_PERIOD_REMINDER, EngagementFeatureAction.CLOSE);
                        break;
                    case "Ovulation":
                        LorvivelEngagementWrapper.triggerEngagement(context.getApplicationContext(), LorvivelEngagementWrapper.TYPE_NOTIFICATION_OVULATION_REMINDER, EngagementFeatureAction.CLOSE);
                        break;
                }
            }
        }
    }
}
