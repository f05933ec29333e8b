package com.lorvivel.resources.insights;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * The daily summary of one day, as the server returns it: {status_code, status, timestamp, data:{...}}.
 */
public class DailySummaryData extends BaseResponseData<JSONObject> {

    private String status;
    private long timestamp;
    private JSONObject data;

    public DailySummaryData(JSONObject response) {
        super(response);
    }

    /**
     * A missing status gives "", a missing timestamp 0 and a missing data object null.
     */
    public static DailySummaryData fromJson(JSONObject response) {
        DailySummaryData result = new DailySummaryData(response);
        if (response != null) {
            result.status = response.optString("status");
            result.timestamp = response.optLong("timestamp");
            result.data = response.optJSONObject("data");
        }
        return result;
    }

    public String getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject getData() {
        return data;
    }
}
