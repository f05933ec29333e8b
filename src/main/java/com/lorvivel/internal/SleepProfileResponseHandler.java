/*
 * Receives the outcome of a sleep profile request and forwards it, logging every result. An
 * "AuthFailureError" code is handed to SleepProfileSync as an expired token, with no callback.
 * Other errors go to onFailure with the mapped integer code. Success passes the data, cast to
 * SleepProfileData.
 */
package com.lorvivel.internal;

import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.insights.SleepProfileData;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelUtil;

public class SleepProfileResponseHandler implements ResponseListener {
    public final SleepProfileSync sync;
    public final SleepProfileCallbacks callbacks;

    public SleepProfileResponseHandler(SleepProfileSync sleepProfileSync, SleepProfileCallbacks callbacks) {
        sync = sleepProfileSync;
        this.callbacks = callbacks;
    }

    @Override
    public void onResultError(String code, Object extra) {
        Logger.log(sync.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK,
                "GetSleepProfileRequestExecutor", "getSleepProfile()", "FAILED: " + code);
        // The code is matched case-insensitively, and the return keeps onFailure from also firing
        // for it.
        if ("AuthFailureError".equalsIgnoreCase(code)) {
            sync.reportTokenExpired();
            return;
        }
        // With null callbacks the result is only logged; the Bundle passed to onFailure is always
        // empty.
        if (callbacks != null)
            callbacks.onFailure(new Bundle(), LorvivelUtil.StringCodeToErrorCode(code));
    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object extra) {
        Logger.log(sync.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK,
                "GetSleepProfileRequestExecutor", "getSleepProfile()", "SUCCESS");
        // Assumes the response parsed into SleepProfileData; another type throws
        // ClassCastException.
        if (callbacks != null) callbacks.onSuccess((SleepProfileData) responseData);
    }
}
