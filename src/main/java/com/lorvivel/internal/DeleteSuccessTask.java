/*
 * After the server confirms a delete, removes the rows for the request's subscription identifier
 * from event_subsribers, then reports success through the executor.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.database.SQLException;

import com.lorvivel.android.database.EventSubscribersTableHandler;
import com.lorvivel.android.utils.Logger;

public class DeleteSuccessTask implements Runnable {
    public final SubscriptionDeleteListener listener;

    public DeleteSuccessTask(SubscriptionDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger.log(listener.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "deleteSubscription()", "SUCCESS");

        EventSubscribersTableHandler.getInstance();
        Context context = listener.executor.context;
        String[] whereArgs = {listener.executor.subscriptionRequest.getIdentifier()};
        try {
            // A SQLException here is only printed; success is still reported below.
            DatabaseHelper.delete(context, "event_subsribers", "subscription_identifier = ?", whereArgs);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        listener.executor.notifySuccess("v1/subscriptions");
    }
}
