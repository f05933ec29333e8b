/*
 * Names the subscriptions table and gives it HIGH_NEVER_ERASE priority through one lazily created
 * shared handler; everything else is inherited from BaseTableHandler.
 */
package com.lorvivel.android.database;

/**
 * Table handler for subscriptions; its rows are never erased
 */
public class SubscriptionsTableHandler extends BaseTableHandler {
    public static SubscriptionsTableHandler instance;

    public SubscriptionsTableHandler() {
    }

    public static SubscriptionsTableHandler getInstance() {
        if (instance == null) {
            instance = new SubscriptionsTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "subscriptions";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

}
