package com.lorvivel.sdk.object;

import org.json.JSONObject;

/**
 * What anonymous authentication sends: the push (instance id) token, and optionally an external
 * id and user metadata for the registration.
 */
public class AnonymousAuthenticationRequest {

    private final String mInstanceIdToken;
    private String mExternalId;
    private JSONObject mUserMetaData;

    public AnonymousAuthenticationRequest(String instanceIdToken) {
        mInstanceIdToken = instanceIdToken;
    }

    public String getInstanceIdToken() {
        return mInstanceIdToken;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public JSONObject getUserMetaData() {
        return mUserMetaData;
    }
}
