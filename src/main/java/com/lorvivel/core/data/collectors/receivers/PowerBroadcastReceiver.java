/*
 * Reacts to power connected and disconnected broadcasts. On connect it asks DataCollectionUtils
 * for a server sync with PowerConnected as the source. On both it notifies WakeupDetector and
 * stores the charging state as an onChange record, then passes the broadcast on to
 * BaseBroadcastReceiver.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.internal.ChargingStateRecord;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.WakeupDetector;
import com.lorvivel.networkproxy.sync.SyncSource;

public class PowerBroadcastReceiver extends BaseBroadcastReceiver {


    @Override
    public String[] getActions() {
        return new String[]{Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED};
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        // Any action other than POWER_CONNECTED, compared ignoring case, counts as not charging.
        boolean isCharging = Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(intent.getAction());
        if (isCharging) {
            DataCollectionUtils.syncWithServerIfNecessary(context.getApplicationContext(), false, SyncSource.PowerConnected,null);
        }
        WakeupDetector.getInstance().onChargerStateChanged(context);
        ChargingStateRecord.getInstance().insertState(context.getApplicationContext(), isCharging, Consts.Source.onChange);

        // Base handling runs last, after the sync request and the state record.
        super.handleBroadcast(context, intent);

    }
}
