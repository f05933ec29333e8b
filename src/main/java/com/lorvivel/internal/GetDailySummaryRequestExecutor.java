/*
 * Request for the v1/users/profile/daily_summary path that keeps the application context; the rest
 * of the request comes from ApiRequest.
 */
package com.lorvivel.internal;

import android.content.Context;

public class GetDailySummaryRequestExecutor extends ApiRequest {
    public GetDailySummaryRequestExecutor(Context ctx) {
        context = ctx.getApplicationContext();
    }

    @Override
    public String getPath() {
        return "v1/users/profile/daily_summary";
    }
}
