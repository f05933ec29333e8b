/*
 * Runnable that reports a subscription error to the executor's callbacks. Code 33 finishes the
 * request instead of reporting it. Code 39 first blacklists the event in preferences under a
 * per-event key and is then reported as 11. Other codes pass through unchanged, but nothing is
 * reported when no callbacks are set. A RemoteException from the callbacks is printed.
 */
package com.lorvivel.internal;

import android.os.Bundle;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;

public class SubscriptionFailureNotifier implements Runnable {
    public final SubscriptionRequestExecutor subscriptionManager;
    public final int errorCode;

    public SubscriptionFailureNotifier(SubscriptionRequestExecutor subscriptionManager, int errorCode) {
        this.subscriptionManager = subscriptionManager;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        try {
            if (this.errorCode == 33) {
                this.subscriptionManager.finishRequest();
            } else {
                SubscriptionRequestExecutor subscriptionRequestExecutor = this.subscriptionManager;
                SubscriptionRequestCallbacks callbacks = subscriptionRequestExecutor.callbacks;
                if (callbacks == null) {
                    return;
                }
                if (this.errorCode == 39) {
                    String eventName = subscriptionRequestExecutor.subscriptionRequest.getEventName();
                    // The key is the prefix plus the event name, so event "x" gives
                    // KEY_SUBSCRIPTION_BLACK_LIST_x. apply writes asynchronously.
                    subscriptionRequestExecutor.tokenStore.prefs.edit()
                            .putBoolean("KEY_SUBSCRIPTION_BLACK_LIST_" + eventName, true).apply();
                    subscriptionRequestExecutor = this.subscriptionManager;
                    subscriptionRequestExecutor.callbacks.onFailure(subscriptionRequestExecutor.subscriptionRequest.getEventName(), new Bundle(), 11);
                    return;
                }
                callbacks.onFailure(subscriptionRequestExecutor.subscriptionRequest.getEventName(), new Bundle(), this.errorCode);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
