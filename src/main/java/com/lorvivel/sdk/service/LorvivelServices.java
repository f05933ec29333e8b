/*
 * Static helpers that call a bound service through a LorvivelApiClient's binder. Each API method
 * first checks that the client is connected and throws IllegalStateException if it is not. It then
 * sends the request together with a callback stub built here; the subscription stubs repost the
 * results to the main thread before they reach the caller. When the binder call throws
 * RemoteException, the three callback-based methods report failure with error code 4 and an empty
 * Bundle, and the authorisation check returns false.
 */
package com.lorvivel.sdk.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.sdk.object.SubscriptionRequest;

import java.util.List;

public class LorvivelServices {

    /**
     * Every API method in SubscriptionsAPI calls this first, so no binder call is made on a
     * disconnected client.
     */
    public static void throwIfNotConnected(LorvivelApiClient lorvivelApiClient) {
        if(!lorvivelApiClient.isConnected()) {
            throw new IllegalStateException("an attemp to call Lorvivel Service methods when not conneted!");
        }
    }

    /**
     * Bridges the service-package SubscriptionRequestCallbacks to the binder Stub of the same name
     * in the callbacks package. Each result is posted to the main looper, so the caller's methods
     * run on the UI thread whatever thread delivered them. With null callbacks, both methods drop
     * the result; finalCallbacks and callbacks are the same object.
     */
    public static com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub createRequestCallbackStub(final com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        final com.lorvivel.sdk.service.SubscriptionRequestCallbacks finalCallbacks = callbacks;
        return new com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub() {

            @Override
            public void onSuccess(final String eventName, final Bundle eventData, final String tag)
                    throws RemoteException {
                if (callbacks !=  null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            finalCallbacks.onSuccess(eventName, eventData, tag);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final String eventName, final Bundle errorData, final int errorCode)
                    throws RemoteException {

                if (callbacks != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            finalCallbacks.onFailure(eventName, errorData, errorCode);
                        }
                    });
                }
            }
        };
    }

    /**
     * Unlike the other two stubs, this one forwards results on the delivering thread without
     * posting to the main looper and without a null check, so callbacks must not be null.
     */
    public static com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks.Stub createPermissionsRequestCallbackStub(final com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks callbacks) {
        return new com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks.Stub() {

            @Override
            public void onSuccess(List<Permission> permissions) throws RemoteException {
                callbacks.onSuccess(permissions);
            }

            @Override
            public void onFailure(Bundle errorData, int errorCode) throws RemoteException {
                callbacks.onFailure(errorData, errorCode);
            }
        };
    }

    /**
     * Always posts to the main looper; callbacks are not null-checked here, so the caller must
     * pass a non-null object.
     */
    public static com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks.Stub createGetSubscriptionsCallbackStub(final GetSubscriptionsCallbacks callbacks) {
        return new GetSubscriptionsRequestCallbacks.Stub() {

            @Override
            public void onSuccess(final List<AppSubscription> userSubscriptions) throws RemoteException {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onSuccess(userSubscriptions);
                    }
                });
            }

            @Override
            public void onFailure(final Bundle errorData, final int errorCode) throws RemoteException {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(errorData, errorCode);
                    }
                });
            }
        };
    }

    public static class SubscriptionsAPI {
        /**
         * Sends the client's app uid along with a stub that posts to the main thread. On
         * RemoteException the failure is also posted to the main thread, so success and failure
         * both arrive on the same thread.
         */
        public static void getSubscriptions(LorvivelApiClient lorvivelApiClient, final GetSubscriptionsCallbacks getSubscriptionsCallbacks) {
            LorvivelServices.throwIfNotConnected(lorvivelApiClient);
            try {
                lorvivelApiClient.getLorvivelServiceBinder().getSubscriptions(lorvivelApiClient.getAppUid(), LorvivelServices.createGetSubscriptionsCallbackStub(getSubscriptionsCallbacks));
            } catch (RemoteException e) {
                e.printStackTrace();
                if(getSubscriptionsCallbacks != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Error code 4 with an empty Bundle is the value this class uses for a
                            // failed binder call.
                            getSubscriptionsCallbacks.onFailure(new Bundle(), 4);
                        }
                    });

                }
            }
        }

        /****************
         * Execute a SubscriptionRequest. result will be delivered to input Callback
         */
        @Deprecated
        public static void executeSubscriptionRequest(LorvivelApiClient lorvivelApiClient, final SubscriptionRequest request, com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
            LorvivelServices.throwIfNotConnected(lorvivelApiClient);
            final com.lorvivel.sdk.service.SubscriptionRequestCallbacks finalCallbacks = callbacks;
            try {
                lorvivelApiClient.getLorvivelServiceBinder().executeSubscriptionRequest(request, LorvivelServices.createRequestCallbackStub(callbacks));

            } catch (RemoteException e) {
                e.printStackTrace();
                // Mirrors the stub's failure path: it posts to the main looper and reports the
                // request's own event name with error code 4.
                if(callbacks !=  null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            finalCallbacks.onFailure(request.getEventName(), new Bundle(), 4);
                        }
                    });
                }

            }
        }

        /**
         * Synchronous binder call. A RemoteException is logged and reported as not authorised, so
         * false can mean either a negative answer or a failed call.
         */
        public static boolean isApplicationAuthorizedInLorvivel(LorvivelApiClient lorvivelApiClient, String uid) {
            LorvivelServices.throwIfNotConnected(lorvivelApiClient);
            boolean isAuthorized = false;
            try {
                isAuthorized = lorvivelApiClient.getLorvivelServiceBinder().isApplicationAuthorizedInLorvivel(uid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return isAuthorized;
        }

        /**
         * On RemoteException the failure callback runs directly on the calling thread instead of
         * being posted. That callback can itself throw RemoteException, which is caught and
         * logged.
         */
        @Deprecated
        public static void executePermissionsRequest(LorvivelApiClient lorvivelApiClient, GetPermissionsRequestCallbacks callbacks) {
            LorvivelServices.throwIfNotConnected(lorvivelApiClient);
            try {
                lorvivelApiClient.getLorvivelServiceBinder().getPermissions(lorvivelApiClient.getAppUid(), LorvivelServices.createPermissionsRequestCallbackStub(callbacks));
            } catch (RemoteException e) {
                e.printStackTrace();
                if (callbacks != null) {
                    try {
                        callbacks.onFailure(new Bundle(), 4);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }
}
