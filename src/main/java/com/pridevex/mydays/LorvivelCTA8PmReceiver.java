package com.pridevex.mydays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LorvivelCTA8PmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every broadcast. LorvivelCTAManager decides whether a notification is actually
        // shown.
        LorvivelCTAManager.init(context).showCTANotificationIfNeeded(true);
    }
}
