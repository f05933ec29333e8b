package com.lorvivel.android.database;

import android.content.Context;

/**
 * User attributes set through the API (LorvivelUserAttributesWrapper) and waiting to be sent
 * (LorvivelUserAttrSync deletes them once the server has them). The table has no timestamp.
 */
public class UserAttributesTableHandler extends BaseTableHandler {

    public UserAttributesTableHandler() {
    }

    @Override
    public String getTableName() {
        return "lorvivel_user_attributes";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    /**
     * Attributes are not erased by age: the table has no timestamp column, and its rows leave it
     * when they are synced.
     */
    @Override
    public void eraseOlderThan(Context context, int days) {
    }
}
