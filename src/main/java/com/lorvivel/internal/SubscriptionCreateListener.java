/*
 * Receives the server result of a create-subscription call and moves its handling onto
 * BackgroundExecutor. The error text is wrapped in CreateErrorTask and the response in
 * CreateSuccessTask, and both tasks use the executor and appUid held here.
 */
package com.lorvivel.internal;

import com.lorvivel.sdk.object.BaseResponseData;

public class SubscriptionCreateListener implements ResponseListener {
    public final SubscriptionRequestExecutor executor;
    public final String appUid;

    public SubscriptionCreateListener(SubscriptionRequestExecutor executor, String appUid) {
        this.executor = executor;
        this.appUid = appUid;
    }

    @Override
    public void onResultError(final String error, Object extra) {
        // Posted with an empty method name, unlike the success path.
        SubscriptionRequestExecutor.postTask(executor, "", new CreateErrorTask(this, error));
    }

    @Override
    public void onResultSuccess(final BaseResponseData responseData, Object extra) {
        SubscriptionRequestExecutor.postTask(executor, "createSubscription.onResultSuccess", new CreateSuccessTask(this, responseData));
    }
}
