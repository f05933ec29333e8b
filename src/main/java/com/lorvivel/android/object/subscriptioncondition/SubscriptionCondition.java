package com.lorvivel.android.object.subscriptioncondition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition of a subscription, written as {"type": getConditionType(), ...its own fields}.
 */
public abstract class SubscriptionCondition {

    protected abstract void writeToJson(JSONObject result) throws JSONException;

    public abstract String getConditionType();

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("type", getConditionType());
        writeToJson(result);
        return result;
    }
}
