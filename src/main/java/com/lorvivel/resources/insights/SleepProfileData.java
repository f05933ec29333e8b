package com.lorvivel.resources.insights;

import com.lorvivel.sdk.object.JsonResponseData;

import org.json.JSONObject;

/**
 * The sleep profile of a period, as the server returns it: {status_code, status, timestamp, data:{...}}.
 */
public class SleepProfileData extends JsonResponseData {

    public SleepProfileData(JSONObject response) {
        super(response);
    }

    public static SleepProfileData fromJson(JSONObject response) {
        return new SleepProfileData(response);
    }

    /**
     * The response's data object, or null when it has none.
     */
    public JSONObject getData() {
        return mResponse.optJSONObject("data");
    }
}
