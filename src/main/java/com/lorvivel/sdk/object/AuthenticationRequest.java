package com.lorvivel.sdk.object;

import java.util.ArrayList;

/**
 * An app's authentication request: its credentials and the permissions it asks for.
 */
public class AuthenticationRequest {

    private String mAppId;
    private String mAppSecret;
    private ArrayList<Permission> mPermissions;

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    public void setPermissions(ArrayList<Permission> permissions) {
        mPermissions = permissions;
    }
}
