/*
 * Receives the result of a delete-subscription call. Errors become a DeleteErrorTask, which
 * retries through SubscriptionRequestExecutor. Success becomes a DeleteSuccessTask, which clears
 * the local row. appUid is kept so a retried delete can look up the identifier again.
 */
package com.lorvivel.internal;

import com.lorvivel.sdk.object.BaseResponseData;

public class SubscriptionDeleteListener implements ResponseListener {
    public final SubscriptionRequestExecutor executor;
    public final String appUid;

    public SubscriptionDeleteListener(SubscriptionRequestExecutor executor, String appUid) {
        this.executor = executor;
        this.appUid = appUid;
    }

    @Override
    public void onResultError(final String error, Object extra) {
        SubscriptionRequestExecutor.postTask(executor, "deleteSubscription", new DeleteErrorTask(this, error));
    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object extra) {
        // The response body is ignored; the executor's original request alone decides which rows
        // are removed.
        SubscriptionRequestExecutor.postTask(executor, "DeleteSubscriptionSDKRequest.onResultSuccess", new DeleteSuccessTask(this));
    }
}
