/*
 * Routes the result of a situation request to the caller's SituationCallbacks. It logs every
 * outcome, retries on authentication failure and converts string error codes for the failure
 * callback.
 */
package com.lorvivel.internal;

import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.situation.SituationData;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelUtil;

public class SituationRequestCallback implements ResponseListener{

    public final SituationCallbacks callbacks;
    public final GetSituationRequestExecutor request;


    public SituationRequestCallback(GetSituationRequestExecutor request, SituationCallbacks callbacks) {
        this.request = request;
        this.callbacks = callbacks;
    }

    @Override
    public void onResultError(String errorCode, Object tag) {
        Logger.log(request.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSituationRequestExecutor", "getSituation()", "FAILED: " + errorCode);

        // An auth failure runs the same request again instead of reporting it, and callbacks are
        // not notified for that attempt.
        if ("AuthFailureError".equalsIgnoreCase(errorCode)) {
            request.execute();
        }
        else if (callbacks != null) {
            // The failure gets an empty Bundle, and the string code is converted by
            // LorvivelUtil.StringCodeToErrorCode.
            callbacks.onFailure(new Bundle(), LorvivelUtil.StringCodeToErrorCode(errorCode));
        }
    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object tag) {
        Logger.log(request.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetSituationRequestExecutor", "getSituation()", "SUCCESS");

        if (callbacks != null) {
            // Any response is cast to SituationData, so a different response type throws
            // ClassCastException here.
            callbacks.onSuccess((SituationData) responseData);
        }
    }
}
