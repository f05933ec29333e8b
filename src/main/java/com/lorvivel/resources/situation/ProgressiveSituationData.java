package com.lorvivel.resources.situation;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A situation response, {status_code, status, timestamp, data:{...}}, with the situation parsed
 * from it as its data.
 */
public class ProgressiveSituationData extends BaseResponseData {

    private SituationData data;

    public ProgressiveSituationData(Object response) {
        super(response);
    }

    /**
     * A response that is not valid JSON leaves the data null.
     */
    public static ProgressiveSituationData fromJson(Object response) {
        ProgressiveSituationData result = new ProgressiveSituationData(response);
        if (response != null) {
            try {
                result.data = SituationData.fromJson(new JSONObject(response.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public SituationData getData() {
        return data;
    }
}
