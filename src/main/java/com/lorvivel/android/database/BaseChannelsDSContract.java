package com.lorvivel.android.database;

/**
 * Values shared by the channel tables (screen_state, charging_state, airplane_mode_state, ...).
 */
public class BaseChannelsDSContract {

    /**
     * Stored by name in the "state" column.
     */
    public enum State {
        on,
        off
    }
}
