/*
 * Inserts one running_mode row holding the time in seconds and "start" or "stop", then pauses the
 * caller for a second.
 */
package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.android.database.RunningModeTableHandler;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

public class RunningModeRecorder {
    public static void logRunningMode(Context context, boolean isOn) {
        RunningModeTableHandler.getInstance();
        long time = LorvivelTimeStampUtil.getInstance().getTime(context);
        ContentValues values = new ContentValues();
        // Integer division drops the remainder: 12,345,999 becomes 12,345.
        values.put("timestamp", time / 1000L);
        values.put("mode", isOn ? "start" : "stop");
        DatabaseHelper.insert(context, "running_mode", values);
        try {
            // Blocks the calling thread; an interrupt ends the wait early and is ignored.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }
}
