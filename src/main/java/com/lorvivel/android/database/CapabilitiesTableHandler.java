/*
 * Maps the capabilities table with HIGH priority through one lazily created shared handler.
 */
package com.lorvivel.android.database;

import android.content.Context;

public class CapabilitiesTableHandler extends BaseTableHandler {


    public static CapabilitiesTableHandler instance;

    public static CapabilitiesTableHandler getInstance() {
        if (instance == null) {
            instance = new CapabilitiesTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "capabilities";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    /**
     * Left empty so that age-based cleanup never deletes capability rows.
     */
    @Override
    public void eraseOlderThan(Context context, int days) {
    }
}
