/*
 * Singleton that turns device signals into wake-up events: leaving airplane mode, unplugging the
 * charger, a screen-on and a step count. Each handler asks the inherited shouldReportWakeUp first.
 * It builds a DetectedActivityData through createEvent only when allowed and passes it to
 * onWakeUpDetected. Events differ only by the name string.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.object.wakeup.WakeupBase;
import com.lorvivel.android.utils.Logger;

public class WakeupDetector extends WakeupBase {

    public static WakeupDetector instance;
    public String TAG = "h8";


    /**
     * Creates the instance on first use; later calls return the same object.
     */
    public static WakeupDetector getInstance() {
        if (instance == null) {
            instance = new WakeupDetector();
        }
        return instance;
    }

    public void onAirplaneModeChanged(Context context) {
        // The debug log is inside the check, so it appears only when an event is actually
        // reported.
        if (shouldReportWakeUp(context)) {
            DetectedActivityData event = createEvent(context, "out_of_airplane_mode");
            onWakeUpDetected(context, event);
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.WAKEUP, TAG, "airplaneModeChanged()", "call to onWakeUpDetected");

        }
    }

    public void onChargerStateChanged(Context context) {
        if (shouldReportWakeUp(context)) {
            DetectedActivityData event = createEvent(context, "detached_from_charger");
            onWakeUpDetected(context, event);
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.WAKEUP, TAG, "chargerStateEvent()", "call to onWakeUpDetected");
        }
    }

    public void onScreenOn(Context context) {
        if (shouldReportWakeUp(context)) {
            DetectedActivityData event = createEvent(context, "first_screen_on_of_the_day");
            onWakeUpDetected(context, event);
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.WAKEUP, TAG, "screenOnEvent()", "call to onWakeUpDetected");
        }
    }

    public void checkWakeUp(Context context, int steps) {
        // Counts below 3 do nothing. A count of 3 or more always logs, even when
        // shouldReportWakeUp refuses and no event is sent.
        if(steps>=3){
            if (shouldReportWakeUp(context)) {
                DetectedActivityData event = createEvent(context, "first_10_steps_of_the_day");
                onWakeUpDetected(context, event);
            }
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.WAKEUP, TAG, "checkWakeUp()", "call to onWakeUpDetected");
        }

    }

    public final DetectedActivityData createEvent(Context context, String eventName){
        // Every wake-up event carries the fixed values 5 and 100; only the event name varies.
        return new DetectedActivityData(context, 5, 100, eventName);
    }
}
