package com.lorvivel.internal;

import android.os.Bundle;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;

/**
 * Posted to the main thread by notifySuccess. Reports the request's event name and identifier
 * with an empty Bundle.
 */
public class SubscriptionSuccessTask implements Runnable {
    public final SubscriptionRequestExecutor executor;

    public SubscriptionSuccessTask(SubscriptionRequestExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        try {
            SubscriptionRequestCallbacks callbacks = executor.callbacks;
            // A null callback drops the result.
            if (callbacks != null) {
                callbacks.onSuccess(executor.subscriptionRequest.getEventName(), new Bundle(), executor.subscriptionRequest.getIdentifier());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
