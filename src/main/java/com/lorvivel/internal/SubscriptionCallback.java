/*
 * Turns a subscription response into an AppSubscription. It parses the response's string form as
 * JSON, wraps its "data" object and hands the result to the callback with requestTag. If parsing
 * fails, it reports the error string for code 1 through notifyError. With no callback set, a
 * successful result is dropped.
 */
package com.lorvivel.internal;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.standalonesdk.util.SDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionCallback extends VolleyResponseHandler {

    public SubscriptionCallback(ResponseListener listener, Object tag) {
        super(listener, tag);
    }

    @Override
    public void onResponse(Object response) {
        try {
            JSONObject jsonObject = new JSONObject(response.toString());
            // optJSONObject returns null when "data" is missing, and that null goes straight into
            // AppSubscription.
            JSONObject dataObject = jsonObject.optJSONObject("data");
            AppSubscription data = new AppSubscription(dataObject);

            if (callback != null) {
                callback.onResultSuccess(data, requestTag);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            notifyError(SDKUtils.errorCodeToString(1));
        }
    }
}
