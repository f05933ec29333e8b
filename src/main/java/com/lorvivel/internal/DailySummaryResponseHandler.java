/*
 * Passes the outcome of a daily summary request to the caller's DailySummaryCallbacks, logging
 * each result with the context of GetDailySummaryRequestExecutor.
 */
package com.lorvivel.internal;

import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.DailySummaryData;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelUtil;

public class DailySummaryResponseHandler implements ResponseListener {
    public final GetDailySummaryRequestExecutor executor;
    public final DailySummaryCallbacks callbacks;

    public DailySummaryResponseHandler(GetDailySummaryRequestExecutor executor, DailySummaryCallbacks callbacks) {
        this.executor = executor;
        this.callbacks = callbacks;
    }

    /**
     * The response is cast to DailySummaryData, so any other BaseResponseData subtype throws
     * ClassCastException here; with null callbacks the result is only logged.
     */
    @Override
    public void onResultSuccess(BaseResponseData data, Object tag) {
        Logger.log(executor.context, Logger.Level.INFO, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetDailySummaryRequestExecutor", "getDailySummary()", "SUCCESS");
        if (this.callbacks != null) {
            this.callbacks.onSuccess((DailySummaryData) data);
        }
    }

    /**
     * "AuthFailureError", matched case-insensitively, goes to executor.reportTokenExpired and
     * skips the callbacks; any other code reaches onFailure with an empty Bundle and the code
     * mapped by StringCodeToErrorCode.
     */
    @Override
    public void onResultError(String errorCode, Object tag) {
        Logger.log(executor.context, Logger.Level.ERROR, Logger.Category.EXECUTOR, Logger.Type.CALLBACK, "GetDailySummaryRequestExecutor", "getDailySummary()", "FAILED: " + errorCode);
        if ("AuthFailureError".equalsIgnoreCase(errorCode)) {
            executor.reportTokenExpired();
        } else if (this.callbacks != null) {
            Bundle data = new Bundle();
            this.callbacks.onFailure(data, LorvivelUtil.StringCodeToErrorCode(errorCode));
        }
    }
}
