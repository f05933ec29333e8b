/*
 * saveToken and saveUpgradedToken run identical steps in the same order; the second only holds one
 * SecurePreferences reference instead of fetching it twice.
 */
package com.lorvivel.internal;

import android.content.Context;

/**
 * Saves a new token through the request queue and asks the server to delete the stored old SDK token.
 */
public abstract class TokenRevoker {

    public void saveToken(Context context, Token token) {
        RequestQueueFactory.createRequestQueue(context).saveTokens(context, token);
        String oldToken = SecurePreferences.getInstance(context).getOldSdkToken();
        // KEY_OLD_SDK_TOKEN_FOR_DELETION is removed only when an old token exists and deleteToken
        // returns true; otherwise it is kept, and commit() writes synchronously.
        if ((oldToken != null) && (new TokenNetwork().deleteToken(context, oldToken))) {
            SecurePreferences.getInstance(context).prefs.edit().remove("KEY_OLD_SDK_TOKEN_FOR_DELETION").commit();
        }
    }

    public void saveUpgradedToken(Context context, Token token) {
        SecurePreferences pstore = SecurePreferences.getInstance(context);
        RequestQueueFactory.createRequestQueue(context).saveTokens(context, token);
        String oldToken = pstore.getOldSdkToken();
        if ((oldToken != null) && (new TokenNetwork().deleteToken(context, oldToken))) {
            pstore.prefs.edit().remove("KEY_OLD_SDK_TOKEN_FOR_DELETION").commit();
        }
    }
}
