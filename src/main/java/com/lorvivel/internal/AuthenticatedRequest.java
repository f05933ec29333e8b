package com.lorvivel.internal;

import android.text.TextUtils;

public abstract class AuthenticatedRequest extends ApiRequest2<ApiData> {
    public AuthenticatedRequest(RequestConfig config) {
        super(config);
    }

    /**
     * A per-user token is looked up by config.label. If the label or that token is empty, the
     * shared access token is used instead.
     */
    public String resolveAccessToken() {
        String token = null;
        String userId = config.label;
        if (!TextUtils.isEmpty(userId)) {
            token = SecurePreferences.getInstance(config.context).getUserAuthToken(userId);
        }
        if (TextUtils.isEmpty(token)) {
            token = SecurePreferences.getInstance(config.context).getAccessToken();
        }

        return token;
    }
}
