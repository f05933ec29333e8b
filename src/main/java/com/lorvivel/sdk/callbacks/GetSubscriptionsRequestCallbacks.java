package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.lorvivel.sdk.object.AppSubscription;

import java.util.List;

/**
 * Binder-side callbacks of a subscriptions list request. The SDK implements them with an
 * anonymous Stub and calls them in-process, so every method may throw RemoteException.
 */
public interface GetSubscriptionsRequestCallbacks extends IInterface {

    void onSuccess(List<AppSubscription> subscriptions) throws RemoteException;

    void onFailure(Bundle data, int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements GetSubscriptionsRequestCallbacks {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
