/*
 * Binds the shared SourcedStateTableHandler logic to the screen_state table and hands out one
 * lazily created instance.
 */
package com.lorvivel.internal;

import com.lorvivel.android.database.SourcedStateTableHandler;

public class ScreenStateTable extends SourcedStateTableHandler {
    public static ScreenStateTable instance = null;

    public static ScreenStateTable getInstance() {
        if (instance == null)
            instance = new ScreenStateTable();
        return instance;
    }

    @Override
    public String getTableName() {
        return "screen_state";
    }
}
