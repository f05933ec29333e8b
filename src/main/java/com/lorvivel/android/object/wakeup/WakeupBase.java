package com.lorvivel.android.object.wakeup;

import android.content.Context;

import com.lorvivel.android.database.RecognitionTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.DetectedActivityData;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.Calendar;

/**
 * Wake-up reporting: the first sign of the user being up on a given day (steps, screen on, leaving
 * airplane mode, unplugging the charger, moving) is reported once that day. The report is stored
 * as an activity record named after its trigger and sent with a WakeUp sync.
 */
public abstract class WakeupBase {

    /**
     * Wake-ups are detected only for a logged-in user.
     */
    public boolean isWakeUpEnabled(Context context) {
        return SecurePreferences.getInstance(context).isLoggedIn();
    }

    /**
     * True when detection is enabled and no wake-up was reported yet today (local time).
     */
    public boolean shouldReportWakeUp(Context context) {
        return isWakeUpEnabled(context) && !isReportedToday(context);
    }

    public final boolean isReportedToday(Context context) {
        long lastWakeUp = SecurePreferences.getInstance(context).prefs.getLong("KEY_LAST_TIME_WOKE_UP_RECORDED", 0L);
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.setTimeInMillis(LorvivelTimeStampUtil.getInstance().getTime(context));
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        return lastWakeUp >= startOfDay.getTimeInMillis();
    }

    /**
     * Records the wake-up time, stores the event and starts a WakeUp sync. A second wake-up on the
     * same day is only logged.
     */
    public void onWakeUpDetected(Context context, DetectedActivityData event) {
        Context appContext = context.getApplicationContext();
        if (isReportedToday(appContext)) {
            Logger.log(appContext, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.WAKEUP, "WakeupBase",
                    "onWakeUpDetected()", "wake up already reported today: " + event.source);
            return;
        }
        SecurePreferences.getInstance(appContext).setLastWokeUpTime(LorvivelTimeStampUtil.getInstance().getTime(appContext));
        RecognitionTableHandler.getInstance().saveRecognition(appContext, event);
        Logger.log(appContext, Logger.Level.INFO, Logger.Category.DATA, Logger.Type.WAKEUP, "WakeupBase",
                "onWakeUpDetected()", "wake up: " + event.source);
        DataCollectionUtils.syncWithServerIfNecessary(appContext, true, SyncSource.WakeUp, null);
    }
}
