package com.lorvivel.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;

/**
 * The calls the Lorvivel app's service answers while a client is connected to it (see
 * LorvivelServices). Results come back through the given callbacks.
 */
public interface LorvivelServiceBinder extends IInterface {

    void getSubscriptions(String appUid, GetSubscriptionsRequestCallbacks callbacks) throws RemoteException;

    void executeSubscriptionRequest(SubscriptionRequest request, SubscriptionRequestCallbacks callbacks) throws RemoteException;

    boolean isApplicationAuthorizedInLorvivel(String appUid) throws RemoteException;

    void getPermissions(String appUid, GetPermissionsRequestCallbacks callbacks) throws RemoteException;

    abstract class Stub extends Binder implements LorvivelServiceBinder {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
