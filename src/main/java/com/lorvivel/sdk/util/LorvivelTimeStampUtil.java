package com.lorvivel.sdk.util;

import android.content.Context;

import com.lorvivel.internal.SecurePreferences;

/**
 * The SDK's clock in milliseconds: the device clock corrected by the offset to the server's clock
 * that the last remote configuration gave (see GeneralCommandsSync).
 */
public class LorvivelTimeStampUtil {

    private static final String KEY_CLOCK_OFFSET = "KEY_CLOCK_OFFSET";

    private static LorvivelTimeStampUtil sInstance;

    public static synchronized LorvivelTimeStampUtil getInstance() {
        if (sInstance == null) {
            sInstance = new LorvivelTimeStampUtil();
        }
        return sInstance;
    }

    /**
     * The current time in milliseconds. Without a stored offset this is the device clock.
     */
    public long getTime(Context context) {
        long offset = SecurePreferences.getInstance(context).prefs.getLong(KEY_CLOCK_OFFSET, 0L);
        return System.currentTimeMillis() + offset;
    }

    /**
     * Stores the offset between the server's time, in seconds, and the device clock. With fixClock
     * false the device clock is used as it is. A missing server time (0) leaves the offset unchanged.
     */
    public void setTime(Context context, long serverTimestamp, boolean fixClock) {
        long offset;
        if (!fixClock) {
            offset = 0L;
        } else if (serverTimestamp > 0L) {
            offset = serverTimestamp * 1000L - System.currentTimeMillis();
        } else {
            return;
        }
        SecurePreferences.getInstance(context).prefs.edit().putLong(KEY_CLOCK_OFFSET, offset).apply();
    }
}
