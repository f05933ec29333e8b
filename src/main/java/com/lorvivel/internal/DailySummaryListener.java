package com.lorvivel.internal;

import com.lorvivel.resources.insights.DailySummaryData;
import com.lorvivel.standalonesdk.util.SDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a daily summary response into DailySummaryData for the caller's listener. A status other
 * than success is reported as an error, as in VolleyResponseHandler.
 */
public class DailySummaryListener extends VolleyResponseHandler {

    public DailySummaryListener(ResponseListener callback, Object requestTag) {
        super(callback, requestTag);
    }

    @Override
    public void onResponse(Object response) {
        try {
            DailySummaryData data = DailySummaryData.fromJson(new JSONObject(response.toString()));
            if (isSuccessStatus(data.getStatusCode())) {
                notifySuccess(data);
            } else {
                notifyError(SDKUtils.errorCodeToString(1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notifyError("Error fetching daily summary");
        }
    }
}
