/*
 * Records screen on and off broadcasts. Screen-on also notifies WakeupDetector. Each broadcast
 * inserts its state into ScreenStateTable as an onChange record before the base receiver's
 * handling.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.internal.ScreenStateTable;
import com.lorvivel.internal.WakeupDetector;

public class ScreenBroadcastReceiver extends BaseBroadcastReceiver {

    @Override
    public void handleBroadcast(Context context, final Intent intent) {
        // Any action other than SCREEN_ON is stored as screen off.
        boolean isScreenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        if (isScreenOn) {
            WakeupDetector.getInstance().onScreenOn(context);
        }
        ScreenStateTable.getInstance().insertState(context.getApplicationContext(), isScreenOn, Consts.Source.onChange);

        super.handleBroadcast(context, intent);
    }

    @Override
    public String[] getActions() {
        return new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON};
    }
}
