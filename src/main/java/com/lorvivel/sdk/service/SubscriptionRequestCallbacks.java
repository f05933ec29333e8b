package com.lorvivel.sdk.service;

import android.os.Bundle;

/**
 * The app's callbacks for subscribing to and removing an event subscription. The error codes are
 * those of SDKUtils.errorCodeToString.
 */
public interface SubscriptionRequestCallbacks {

    void onSuccess(String eventName, Bundle data, String identifier);

    void onFailure(String eventName, Bundle data, int errorCode);
}
