package com.lorvivel.sdk.util;

import android.content.Context;

import com.lorvivel.internal.SecurePreferences;

/**
 * Remembers whether the user has entered a known place, so an arrival moment is posted once per
 * entrance and not again while the user stays there.
 */
public class PlaceStateManager {

    private static final String KEY_PLACE_ENTRANCE = "KEY_PLACE_ENTRANCE";

    private static PlaceStateManager sInstance;

    private final Context context;

    private PlaceStateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PlaceStateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PlaceStateManager(context);
        }
        return sInstance;
    }

    /**
     * True while no entrance is recorded.
     */
    public boolean shouldAllow() {
        return !SecurePreferences.getInstance(context).prefs.getBoolean(KEY_PLACE_ENTRANCE, false);
    }

    /**
     * Records an entrance (true) or an exit (false).
     */
    public void setEntrance(boolean isEntrance) {
        SecurePreferences.getInstance(context).prefs.edit().putBoolean(KEY_PLACE_ENTRANCE, isEntrance).apply();
    }
}
