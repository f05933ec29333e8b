/*
 * Receives results of a user-attribute sync request. Error strings other than the auth failure are
 * turned into error codes by LorvivelUtil.StringCodeToErrorCode and passed to onFailure with an
 * empty Bundle. Success only calls onSuccess, ignoring the response data and tag. A null callback
 * silently drops both.
 */
package com.lorvivel.internal;

import android.os.Bundle;

import com.lorvivel.resources.insights.SyncAttrCallBack;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelUtil;

/**
 * Routes auth failures to the executor and all other results to the optional callback.
 */
public class SyncAttrResponseListener implements ResponseListener {

    public final SyncAttrCallBack callback;
    public final UserAttributesRequestExecutor executor;

    public SyncAttrResponseListener(UserAttributesRequestExecutor executor, SyncAttrCallBack callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void onResultError(String error, Object tag) {

        // The comparison ignores case and matches the message ErrorResponseListener reports for an
        // HTTP 401; no callback is made in that case.
        if ("AuthFailureError".equalsIgnoreCase(error)) {
            executor.reportTokenExpired();
            return;
        }

        if (callback != null) {
            Bundle failureBundle = new Bundle();
            callback.onFailure(failureBundle, LorvivelUtil.StringCodeToErrorCode(error));
        }

    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object tag) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

}
