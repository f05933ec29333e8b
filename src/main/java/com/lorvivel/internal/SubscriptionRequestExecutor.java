package com.lorvivel.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.database.EventSubscribersTableHandler;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.util.LorvivelUtil;

/**
 * Runs one subscribe or unsubscribe request. Server results come back through listener tasks on a
 * background thread, and the outcome is posted to the callbacks on the main thread.
 */
public class SubscriptionRequestExecutor extends ApiRequest {

    public SubscriptionRequest subscriptionRequest;

    /**
     * SDK callbacks
     */
    public SubscriptionRequestCallbacks callbacks;

    /**
     * Handles success/error callbacks
     */
    public Handler handler;

    /**
     * Preference storage.
     */
    public SecurePreferences tokenStore;

    /**
     * Current subscription retry counter
     */
    public int retryCount;

    {
        // Starts at 1, and retries are allowed only while it is below 3. That gives at most three
        // attempts in all. sendSubscriptionRequest does not reset it, so reusing an executor shares the count.
        retryCount = 1;
    }

    /**
     * Ctor
     *
     * @param context application's context
     */
    public SubscriptionRequestExecutor(Context context) {
        // Keeps the application context, since this object outlives the call that created it.
        this.context = context.getApplicationContext();
    }


    /**
     * Post something to be run in the background
     *
     * @param executor the executor whose context is used
     * @param method   name of the posted task
     * @param runnable the task to run
     */
    public static void postTask(SubscriptionRequestExecutor executor, String method, Runnable runnable) {
        // The method name is passed to BackgroundExecutor together with the task.
        BackgroundExecutor.getInstance().runInBackground(executor.context, method, runnable);
    }

    public void sendSubscriptionRequest(SubscriptionRequest subscriptionRequest, SubscriptionRequestCallbacks callbacks)
            throws RemoteException {
        this.subscriptionRequest = subscriptionRequest;
        this.callbacks = callbacks;
        this.tokenStore = SecurePreferences.getInstance(context);
        // The handler must be set before any check below, because notifyError posts through it.
        this.handler = new Handler(Looper.getMainLooper());
        // Without callbacks nothing is sent and nothing is reported.
        if (callbacks == null) {
            return;
        }
        if (!DeviceUtils.isNetworkAvailable(context)) {
            // The checks run in a fixed order and each reports its own code: no network 3, no
            // access token 7, blocked by remote configuration 41, listed event 11.
            notifyError(3, null);
            return;
        }
        if (TextUtils.isEmpty(this.tokenStore.getAccessToken())) {
            Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.SUBSCRIPTION, Logger.Type.DEFAULT, "SubscriptionRequestExecutor", "executeSubscriptionRequest()", "Invalid access token");
            notifyError(7, null);
            return;
        }
        if (!isAllowed()) {
            Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.SUBSCRIPTION, Logger.Type.DEFAULT, "SubscriptionRequestExecutor", "executeSubscriptionRequest()", "API is blocked on remote configuration");
            notifyError(41, null);
            return;
        }
        String eventName = this.subscriptionRequest.getEventName();
        // An event flagged under "KEY_SUBSCRIPTION_BLACK_LIST_" plus its name is rejected locally
        // without any server call.
        if (tokenStore.prefs.getBoolean("KEY_SUBSCRIPTION_BLACK_LIST_" + eventName, false)) {
            Logger.log(context.getApplicationContext(), Logger.Level.WARNING, Logger.Category.SUBSCRIPTION, Logger.Type.DEFAULT, "SubscriptionRequestExecutor", "executeSubscriptionRequest()", "Unknown event name");
            notifyError(11, null);
            return;
        }
        // Actions are compared case-insensitively. Any other action returns without calling back.
        if (this.subscriptionRequest.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT")) {
            createSubscription(this.subscriptionRequest.getAppUid());
        } else if (this.subscriptionRequest.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")) {
            deleteSubscription(this.subscriptionRequest.getAppUid());
        }
    }

    /**
     * Notify error using callback.
     *
     * @param resultCode the error's code.
     * @param endPoint   the endpoint of a request.
     */
    public void notifyError(int resultCode, String endPoint) {
        // Only calls with an endpoint are logged here; the early checks in sendSubscriptionRequest pass null and
        // log on their own. The callback is always posted.
        if (!TextUtils.isEmpty(endPoint)) {
            String errorMessage = String.format("FAILED: serverError: %s, method: %s", resultCode, endPoint);
            Logger.log(context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "notifyError()", errorMessage);
        }
        handler.post(new SubscriptionFailureNotifier(this, resultCode));
    }

    /**
     * Ends the request without reporting to the callbacks: an expired access token (code 33) is
     * renewed by the authentication flow, not by this request. Later results are dropped.
     */
    public void finishRequest() {
        Logger.log(context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "finishRequest()", "Access token expired, request finished");
        this.callbacks = null;
        this.request = null;
    }

    public void notifySuccess(String endPoint) {
        String result = String.format("SUCCESS: %s", endPoint);
        Logger.log(context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", "notifySuccess()", result);
        handler.post(new SubscriptionSuccessTask(this));
    }

    @Override
    public String getPath() {
        return "v1/subscriptions";
    }

    /**
     * Create subscription via API.
     */
    public final void createSubscription(String appUid) {
        // Unlike delete, this does not call send directly; it hands the built request to
        // ensureAuthenticated.
        request = new SubscriptionRequestBuilder(new RequestConfig(context, appUid, ServerUrlProvider.getApiBaseUrl(context), Request.Method.POST, new SubscriptionCreateListener(this, appUid)), subscriptionRequest);
        ensureAuthenticated();
    }

    /**
     * Send a delete request for the subscription identifier of the request.
     * Fails when no identifier is given and the local table does not hold exactly one
     * subscription for the event and appUid.
     *
     * @param appUid used to find the proper identifier and send the delete request
     */
    public final void deleteSubscription(final String appUid) {
        if (!TextUtils.isEmpty(subscriptionRequest.getIdentifier()) || EventSubscribersTableHandler.getInstance().getSubscriptionIds(context, subscriptionRequest.getEventName(), appUid).size() == 1) {
            String identifier = subscriptionRequest.getIdentifier();
            if (TextUtils.isEmpty(identifier)) {
                identifier = EventSubscribersTableHandler.getInstance().getSubscriptionIds(context, subscriptionRequest.getEventName(), appUid).get(0);
            }
            request = new SubscriptionRequest2(new RequestConfig(context, appUid, ServerUrlProvider.getApiBaseUrl(context), Request.Method.DELETE, new SubscriptionDeleteListener(this, appUid)), identifier, subscriptionRequest.getAccessToken());
            request.send();
            return;
        }
        subscriptionRequest.getEventName();
        // Error 9 is reported when neither an identifier nor exactly one stored subscription is
        // available.
        notifyError(9, "v1/subscriptions");
    }

    /**
     * Retries a failed request until the retry limit is reached, then reports the error.
     *
     * @param executor      the executor of the request
     * @param appUid        the app's identifier
     * @param error         the error code from the server
     * @param requestMethod the method used to get a response from server
     */
    public static void retry(SubscriptionRequestExecutor executor, String appUid, String error, int requestMethod) {
        String eventMethod = "";
        // Below the limit, the counter is incremented and the same operation is sent again. For
        // create, an error that maps to code 39 stops and reports 39 instead of retrying.
        if (executor.retryCount < 3) {
            executor.retryCount++;
            switch (requestMethod) {
                case 1:
                    int lorvivelErrorCode = LorvivelUtil.StringCodeToErrorCode(error);
                    if (lorvivelErrorCode == 39) {
                        executor.notifyError(lorvivelErrorCode, "v1/subscriptions");
                    } else {
                        executor.createSubscription(appUid);
                    }
                    break;
                case 2:
                    executor.deleteSubscription(appUid);
                    break;
            }
        } else {
            // At the limit, both methods report code 2 and log the server error. Any other
            // requestMethod reports nothing and logs with an empty method name.
            switch (requestMethod) {
                case 1:
                    executor.notifyError(2, "v1/subscriptions");
                    eventMethod = "createSubscription()";
                    break;
                case 2:
                    executor.notifyError(2, "v1/subscriptions");
                    eventMethod = "deleteSubscription()";
                    break;
            }
            Logger.log(executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "SubscriptionRequestExecutor", eventMethod, "FAILED: " + error);
        }
    }
}
