package com.lorvivel.resources.situation;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * The situation of the user at a given time, as the server returns it: {status_code, status, timestamp, data:{...}}.
 */
public class SituationData extends BaseResponseData<JSONObject> {

    private String status;
    private long timestamp;
    private JSONObject data;

    public SituationData(JSONObject response) {
        super(response);
    }

    /**
     * A missing status gives "", a missing timestamp 0 and a missing data object null.
     */
    public static SituationData fromJson(JSONObject response) {
        SituationData result = new SituationData(response);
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
