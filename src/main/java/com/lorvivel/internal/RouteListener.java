/*
 * Callback pair for a route lookup: an SdkConfig on success, an error code and message on failure.
 */
package com.lorvivel.internal;

public interface RouteListener
{
    void onRouteReceived(SdkConfig routeConfig);
    void onRouteFailed(int errorCode, String errMsg);
}
