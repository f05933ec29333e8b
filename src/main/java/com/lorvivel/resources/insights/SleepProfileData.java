package com.lorvivel.resources.insights;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * The sleep profile of a period, as the server returns it: {status_code, status, timestamp, data:{...}}.
 */
public class SleepProfileData extends BaseResponseData<JSONObject> {

    private String status;
    private long timestamp;
    private JSONObject data;

    public SleepProfileData(JSONObject response) {
        super(response);
    }

    /**
     * A missing status gives "", a missing timestamp 0 and a missing data object null.
     */
    public static SleepProfileData fromJson(JSONObject response) {
        SleepProfileData result = new SleepProfileData(response);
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
