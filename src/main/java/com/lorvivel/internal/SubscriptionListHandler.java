/*
 * Turns a subscriptions response into a SubscriptionsResponse holding AppSubscription objects
 * tagged with one app UID, then hands it to the listener. A response that is not valid JSON is
 * reported as error code 1 instead.
 */
package com.lorvivel.internal;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionListHandler extends VolleyResponseHandler {
    /**
     * App UID given to every parsed subscription; SubscriptionsRequest fills it from the config
     * label.
     */
    public String appUid;

    public SubscriptionListHandler(ResponseListener responseListener, Object tag, String appUid) {
        super(responseListener, tag);

        this.appUid = appUid;
    }
    
    @Override
    public void onResponse(Object response) {
        try {
            JSONObject jsonObject = new JSONObject(response.toString());

            JSONArray subscriptionsArray = jsonObject.optJSONArray("items");
            ArrayList<AppSubscription> subscriptions = new ArrayList<>();
            // A missing items array gives an empty list, not an error. Elements that are not
            // objects reach AppSubscription as null, since optJSONObject returns null for them.
            if (subscriptionsArray != null) {
                int length = subscriptionsArray.length();
                for (int i = 0; i < length; i++) {
                    subscriptions.add(new AppSubscription(
                            appUid, subscriptionsArray.optJSONObject(i)));
                }
            }

            SubscriptionsResponse subscriptionsResponse = new SubscriptionsResponse(response);
            subscriptionsResponse.subscriptions = subscriptions;

            // With no callback, the parsed result is dropped.
            if (callback != null) {
                callback.onResultSuccess(subscriptionsResponse, requestTag);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            notifyError(SDKUtils.errorCodeToString(1));
        }
    }
}
