/*
 * Finishes a successful create-subscription call through BackgroundExecutor. It replaces the local
 * event_subsribers row for the returned subscription identifier and then reports success through
 * the executor. If no response data arrived, it reports error code 2 instead.
 */
package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import com.lorvivel.android.database.EventSubscribersTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.BaseResponseData;

public class CreateSuccessTask implements Runnable {
    public final SubscriptionCreateListener listener;
    public final BaseResponseData data;

    public CreateSuccessTask(SubscriptionCreateListener listener, BaseResponseData data) {
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run() {
        if (data != null) {
            Logger.log(listener.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "createSubscription()", "SUCCESS");

            // Assumes the create response was parsed into AppSubscription; any other
            // BaseResponseData type throws ClassCastException here.
            AppSubscription responseData = (AppSubscription) this.data;

            EventSubscribersTableHandler.getInstance();
            Context context = listener.executor.context;
            String identifier = responseData.identifier;
            // Replace any stored row for this subscription identifier
            String[] whereArgs = {identifier};
            // A SQLException from the delete is only printed, and the insert below still runs.
            try {
                DatabaseHelper.delete(context, "event_subsribers", "subscription_identifier = ?", whereArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            ContentValues values = new ContentValues();
            values.put("event_id", responseData.eventName);
            // app_id comes from the listener, not the response, so it is the appUid the request
            // was built with.
            values.put("app_id", listener.appUid);
            values.put("subscription_identifier", identifier);
            values.put("column_description", responseData.usageDescription);
            values.put("lorvivel_id", responseData.lorvivelId);
            DatabaseHelper.insert(context, "event_subsribers", values);

            listener.executor.notifySuccess("v1/subscriptions");
        } else {
            // A null body counts as failure with code 2, the same code retry reports once its
            // limit is reached.
            listener.executor.notifyError(2, "v1/subscriptions");
        }
    }
}
