package com.lorvivel.resources.insights;

import com.lorvivel.sdk.object.JsonResponseData;

import org.json.JSONObject;

/**
 * The daily summary of one day, as the server returns it: {status_code, status, timestamp, data:{...}}.
 */
public class DailySummaryData extends JsonResponseData {

    public DailySummaryData(JSONObject response) {
        super(response);
    }

    public static DailySummaryData fromJson(JSONObject response) {
        return new DailySummaryData(response);
    }

    /**
     * The response's data object, or null when it has none.
     */
    public JSONObject getData() {
        return mResponse.optJSONObject("data");
    }
}
