package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

public class TimestampedData {
    public NetworkDeviceInfo data = new NetworkDeviceInfo();
    public boolean pending;

    /**
     * Stamped with the time from LorvivelTimeStampUtil at creation, and starts as not pending.
     */
    public TimestampedData(Context context) {
        this.data.timestamp = LorvivelTimeStampUtil.getInstance().getTime(context);
        this.pending = false;
    }
}
