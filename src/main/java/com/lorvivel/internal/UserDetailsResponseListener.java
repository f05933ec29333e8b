/*
 * Turns the result of a user details request into callbacks for the caller, logging each outcome
 * against the executor's context.
 */
package com.lorvivel.internal;

import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelUtil;

public class UserDetailsResponseListener implements ResponseListener {

    public final BearerUsersRequest executor;
    public final UserDetailsCallbacks callbacks;

    public UserDetailsResponseListener(BearerUsersRequest executor, UserDetailsCallbacks callbacks) {
        this.executor = executor;
        this.callbacks = callbacks;
    }

    /**
     * An "AuthFailureError" cause, matched case-insensitively, triggers the executor's token
     * expiry handling instead of the failure callback. Any other cause is mapped to an error code
     * and delivered with an empty Bundle.
     */
    @Override
    public void onResultError(String cause, Object tag) {

        Logger.log(executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK,
                "GetUserDetailsRequestExecutor", "getUserDetails()", "FAILED: " + cause);
        if ("AuthFailureError".equalsIgnoreCase(cause)) {
            executor.reportTokenExpired();

        } else {
            if (callbacks != null) {
                callbacks.onFailure(new Bundle(), LorvivelUtil.StringCodeToErrorCode(cause));
            }
        }

    }

    /**
     * The response is cast to UserDetails, so anything else arriving here throws a
     * ClassCastException. When callbacks is null, both paths only log.
     */
    @Override
    public void onResultSuccess(BaseResponseData responseData, Object tag) {
        Logger.log(executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK,
                "GetUserDetailsRequestExecutor", "getUserDetails()", "SUCCESS");
        if (callbacks != null) {
            callbacks.onSuccess((UserDetails) responseData);
        }

    }

}
