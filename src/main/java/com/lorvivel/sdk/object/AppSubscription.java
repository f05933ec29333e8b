package com.lorvivel.sdk.object;

import org.json.JSONObject;

/**
 * One event subscription of the app, as the server returns it. A null object leaves every field
 * null.
 */
public class AppSubscription extends BaseResponseData<JSONObject> {

    public String appUid;
    public String lorvivelId;
    public String eventName;
    public String identifier;
    public String usageDescription;

    public AppSubscription(JSONObject json) {
        super(json);
        if (json != null) {
            lorvivelId = json.optString("lorvivel_id", null);
            eventName = json.optString("event_name", null);
            identifier = json.optString("identifier", null);
            usageDescription = json.optString("usage_description", null);
        }
    }

    public AppSubscription(String appUid, JSONObject json) {
        this(json);
        this.appUid = appUid;
    }
}
