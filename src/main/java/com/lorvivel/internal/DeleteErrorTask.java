/*
 * Handles a failed delete-subscription call by passing the error to
 * SubscriptionRequestExecutor.retry with method 2. That either repeats the delete or, at the
 * limit, reports code 2.
 */
package com.lorvivel.internal;

public class DeleteErrorTask implements Runnable {
    public final SubscriptionDeleteListener listener;
    public final String error;

    public DeleteErrorTask(SubscriptionDeleteListener listener, String error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        SubscriptionRequestExecutor.retry(listener.executor, listener.appUid, error, 2);
    }
}
