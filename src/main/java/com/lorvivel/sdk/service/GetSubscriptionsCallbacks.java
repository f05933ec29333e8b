package com.lorvivel.sdk.service;

import android.os.Bundle;

import com.lorvivel.sdk.object.AppSubscription;

import java.util.List;

/**
 * The app's callbacks for LorvivelApiClient.getSubscriptions. Both methods are called on the main
 * thread.
 */
public interface GetSubscriptionsCallbacks {

    void onSuccess(List<AppSubscription> subscriptions);

    void onFailure(Bundle data, int errorCode);
}
