package com.lorvivel.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the silent registration (api/v2/users/silent): the app's credentials, the push
 * token the server answers through, the device's ids and time zone, and the device's node.
 */
public class RegistrationRequest {
    public String timeZoneId;
    public String appUid;
    public String appSecret;
    public String pushToken;
    public String deviceId;
    public String uniqueDeviceId;
    public NodeInfo nodeInfo;
    public String externalId;
    public JSONObject userMetaData;

    public RegistrationRequest(String timeZoneId, String appUid, String appSecret, String pushToken,
                               String deviceId, String uniqueDeviceId, NodeInfo nodeInfo) {
        this.timeZoneId = timeZoneId;
        this.appUid = appUid;
        this.appSecret = appSecret;
        this.pushToken = pushToken;
        this.deviceId = deviceId;
        this.uniqueDeviceId = uniqueDeviceId;
        this.nodeInfo = nodeInfo;
    }

    /**
     * An empty external id and missing metadata are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("clientUid", appUid);
            json.put("clientSecret", appSecret);
            json.put("pushToken", pushToken);
            json.put("deviceId", deviceId);
            json.put("uniqueDeviceId", uniqueDeviceId);
            json.put("timezone", timeZoneId);
            if (nodeInfo != null) {
                json.put("node", nodeInfo.toJson());
            }
            if (!TextUtils.isEmpty(externalId)) {
                json.put("externalId", externalId);
            }
            if (userMetaData != null) {
                json.put("userMetaData", userMetaData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
