/*
 * Receives headset plug broadcasts; all filtering and extra handling come from
 * BaseBroadcastReceiver.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.Intent;

public class AudioHeadsetBroadcastReceiver extends BaseBroadcastReceiver {

    //
    // BaseBroadcastReceiver Overrides
    //

    @Override
    public String[] getActions() {
        return new String[]{Intent.ACTION_HEADSET_PLUG};
    }
}
