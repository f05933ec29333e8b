/*
 * Runs through BackgroundExecutor after a failed create-subscription call and picks one outcome
 * for the error text: treat an "identifier exists" error as success, retry the create, or report
 * the mapped error code.
 */
package com.lorvivel.internal;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelUtil;
import com.lorvivel.standalonesdk.R;

public class CreateErrorTask implements Runnable {
    public final SubscriptionCreateListener listener;
    public final String error;

    public CreateErrorTask(SubscriptionCreateListener listener, String error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        // Error text that contains the lorvivel_sdk_subscriptions_identifier_exists resource string
        // is reported as success.
        if (error.contains(listener.executor.context.getString(R.string.lorvivel_sdk_subscriptions_identifier_exists))) {
            Logger.log(listener.executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "createSubscription()", "FAILED: " + error);
            listener.executor.notifySuccess("v1/subscriptions");
        } else if (listener.executor.retryCount < 3 && !"AuthFailureError".equalsIgnoreCase(error)) {
            SubscriptionRequestExecutor.retry(listener.executor, listener.appUid, error, 1);
        } else {
            Logger.log(listener.executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "createSubscription()", "FAILED: " + error);
            // Reached for AuthFailureError or once retryCount reaches 3; the error text is mapped
            // to the SDK's integer code for the callback.
            listener.executor.notifyError(LorvivelUtil.StringCodeToErrorCode(error), "v1/subscriptions");
        }
    }
}
