package com.lorvivel.resources.situation;

import com.lorvivel.sdk.object.JsonResponseData;

import org.json.JSONObject;

/**
 * The situation of the user at a given time, as the server returns it: {status_code, status, timestamp, data:{...}}.
 */
public class SituationData extends JsonResponseData {

    public SituationData(JSONObject response) {
        super(response);
    }

    public static SituationData fromJson(JSONObject response) {
        return new SituationData(response);
    }

    /**
     * The response's data object, or null when it has none.
     */
    public JSONObject getData() {
        return mResponse.optJSONObject("data");
    }
}
