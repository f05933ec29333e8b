/*
 * Records when the next system alarm clock fires. The work happens only when remote config does
 * not blacklist the "nextAlarm" collector and the intent action is
 * ACTION_NEXT_ALARM_CLOCK_CHANGED. It then reads the next alarm from AlarmManager and stores its
 * trigger time as a device-state row with the onChange source, then logs it.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.RemoteConfig;

/**
 * Saves the trigger time of the next alarm clock.
 */
public class AlarmClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Config is rebuilt from preferences on every broadcast, so a blacklist change applies
        // from the next alarm change on.
        RemoteConfig config = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);
        if (config.isNotInCollectorsBlackList("nextAlarm")) {
            String action = intent.getAction();
            if (action != null && action.equals(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED)) { // on intent receive, check alarm state
                AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    AlarmManager.AlarmClockInfo alarmClockInfo = am.getNextAlarmClock();
                    // When no alarm is set, the method returns before anything is stored or
                    // logged.
                    if (alarmClockInfo == null) {
                        return;
                    }
                    long msSinceEpoch = alarmClockInfo.getTriggerTime();
                    // The trigger time is turned into a decimal string by concatenation, e.g.
                    // 90000 becomes "90000".
                    ContentValues values = DeviceStateTableHandler.buildContentValues(context, "nextAlarm", "" + msSinceEpoch, Consts.Source.onChange.name());
                    DeviceStateCollector.storeState(context.getApplicationContext(), values);
                    Logger.getInstance(context.getApplicationContext()).log(Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "AlarmClockReceiver", "onReceive()", "NEXT ALARM IS SET TO: " + msSinceEpoch);
                }
            }
        }
    }
}
