package com.lorvivel.internal;

import android.content.Context;

/**
 * Removes a token from the request queue and asks the server to delete the stored old SDK token.
 */
public abstract class TokenRevoker {

    public void clearTokens(Context context, Token token) {
        RequestQueueFactory.createRequestQueue(context).removeToken(context, token);
        String oldToken = PreferenceStore.getInstance(context).getOldSdkToken();
        if (oldToken != null) new TokenNetwork().deleteToken2(context, oldToken);
    }

    public void clearTokensAndDelete(Context context, Token token) {
        PreferenceStore pstore = PreferenceStore.getInstance(context);
        RequestQueueFactory.createRequestQueue(context).removeToken(context, token);
        String oldToken = pstore.getOldSdkToken();
        // The stored old token is removed only after the server deletion succeeds, so a failed
        // delete keeps it for another attempt.
        if ((oldToken != null) && (new TokenNetwork().deleteToken2(context, oldToken))) {
            pstore.preferences.edit().remove("KEY_OLD_SDK_TOKEN_FOR_DELETION").commit();
        }
    }
}
