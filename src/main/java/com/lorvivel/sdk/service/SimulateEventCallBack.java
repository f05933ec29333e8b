package com.lorvivel.sdk.service;

/**
 * The app's callbacks for LorvivelApiClient.simulateAnEvent.
 */
public interface SimulateEventCallBack {

    void onSuccess(String eventName);

    void onFailure(String eventName, String message);
}
