/*
 * Converts a Play Services activity transition event into a plain record with readable names and
 * two times. The constructor takes one time from LorvivelTimeStampUtil and one from the event's
 * elapsed-realtime stamp, converted through DateUtils, dividing each by 1000. It then maps the
 * integer activity and transition codes through the two name lookups, and toString joins the four
 * fields for logging.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

public class ActivityTransitionRecord {
    public String activityType;
    public String transitionType;
    public long timestamp;
    public long realTime;

    public ActivityTransitionRecord(Context context, ActivityTransitionEvent event) {
        super();
        timestamp = LorvivelTimeStampUtil.getInstance().getTime(context) / 1000;
        activityType = getActivityTypeName(event.getActivityType());
        transitionType = getTransitionStateName(event.getTransitionType());
        // The event's stamp is in elapsed-realtime nanoseconds, and the division by 1000
        // truncates, e.g. a converted value of 1500 becomes 1.
        realTime = DateUtils.toWallClockMillis(event.getElapsedRealTimeNanos()) / 1000;
    }

    @Override
    public String toString() {
        return "Type:" + activityType + "State:" + transitionType + " TimeStamp:" + timestamp + " RealTime:" + realTime;
    }


    /**
     * Only 0 and 1 are named; any other code falls through to "state_unknown".
     */
    public final String getTransitionStateName(int transitionState) {
        String result = "state_unknown";
        switch (transitionState) {
            case 0:
                result = "start";
                break;
            case 1:
                result = "end";
        }
        return result;
    }

    public static String getActivityTypeName(int activityType) {
        String result = "state_unknown";
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                result = "in_vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                result = "on_bicycle";
                break;
            // ON_FOOT and WALKING both give "walking", so the stored name cannot tell them apart;
            // codes not listed here give "state_unknown".
            case DetectedActivity.ON_FOOT:
                result = "walking";
                break;
            case DetectedActivity.STILL:
                result = "still";
                break;
            case DetectedActivity.WALKING:
                result = "walking";
                break;
            case DetectedActivity.RUNNING:
                result = "running";
                break;
        }
        return result;
    }
}
