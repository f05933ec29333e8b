package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder-side callbacks of a subscribe or unsubscribe request. The SDK implements them with an
 * anonymous Stub and calls them in-process, so every method may throw RemoteException.
 */
public interface SubscriptionRequestCallbacks extends IInterface {

    void onSuccess(String eventName, Bundle data, String identifier) throws RemoteException;

    void onFailure(String eventName, Bundle data, int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements SubscriptionRequestCallbacks {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
