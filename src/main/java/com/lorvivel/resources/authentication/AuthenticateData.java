package com.lorvivel.resources.authentication;

import com.lorvivel.android.authentication.BaseAuthenticateData;

/**
 * The access token and Lorvivel user id a successful authentication gives.
 */
public class AuthenticateData extends BaseAuthenticateData {

    private final String mAccessToken;

    public AuthenticateData(String accessToken, String lorvivelUserId) {
        super(lorvivelUserId);
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
