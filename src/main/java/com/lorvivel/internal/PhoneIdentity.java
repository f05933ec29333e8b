package com.lorvivel.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone sign-in data: the phone number, and the identifying token the server returned when it
 * asked for the phone to be identified. It is the body of the authentication request and is kept
 * in a persisted LoginCommand under the keys "phone" and "identifyingToken".
 */
public class PhoneIdentity {
    public String identifyingToken;
    public String phone;

    public PhoneIdentity(String identifyingToken, String phone) {
        this.identifyingToken = identifyingToken;
        this.phone = phone;
    }

    public PhoneIdentity(String phone) {
        this(null, phone);
    }

    public static PhoneIdentity fromJson(JSONObject json) {
        String identifyingToken = json.optString("identifyingToken", null);
        String phone = json.optString("phone", null);
        return new PhoneIdentity(identifyingToken, phone);
    }

    /**
     * Empty values are left out of the body.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(this.phone)) {
                json.put("phone", this.phone);
            }
            if (!TextUtils.isEmpty(this.identifyingToken)) {
                json.put("identifyingToken", this.identifyingToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
