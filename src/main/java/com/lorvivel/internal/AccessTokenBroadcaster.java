package com.lorvivel.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;

/**
 * @exclude
 * External classes should not be inspected
 */
public class AccessTokenBroadcaster {
    public TokenManager tokenManager;

    public AccessTokenBroadcaster(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }


    /**
     * The token is broadcast only when a receiver is stored under "KATR" and the access token is
     * not empty. The tokens are saved to preferences either way.
     */
    public void saveTokens(final Context context, final Token token) {
        final SecurePreferences prefs = SecurePreferences.getInstance(context);

        final String accessToken = token.accessToken;
        final String refreshToken = token.refreshToken;
        final long refreshTokenExpiresAt = token.refreshTokenExpiresAt;
        final long accessTokenExpiresAt = token.accessTokenExpiresAt;
        final Intent intent = new Intent();
        ComponentName componentName = null;
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        String componentInfo = preferences.prefs.getString("KATR", "");
        if (!TextUtils.isEmpty(componentInfo)) {
            String dec = preferences.cipher.decrypt(componentInfo);
            if (TextUtils.isEmpty(dec)) {
                Logger.log(preferences.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, Logger.Type.DEFAULT,
                        "Preferences", "getATReceiver()", "The decryption of the String returned an empty value");
            } else {
                // The decrypted text is "package@class". Parts after the second are ignored.
                String[] parsedData = dec.split("@");
                if (parsedData.length < 2) {
                    Logger.log(preferences.context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT,
                            "Preferences", "getATReceiver()", "The component info is malformed");
                } else {
                    String packageName = parsedData[0];
                    String fqClassName = parsedData[1];
                    componentName = new ComponentName(packageName, fqClassName);
                }
            }
        }
        // The explicit component limits delivery of the access token to that receiver.
        if (componentName != null && !TextUtils.isEmpty(accessToken)) {
            intent.setComponent(componentName);
            intent.putExtra("LORVIVEL_ACCESS_TOKEN", accessToken);
            context.sendBroadcast(intent);
        }

        prefs.setUserAuthToken(accessToken);

        // Only the refresh token is encrypted, and the expiry times are stored as plain longs.
        // Each commit() is a separate synchronous write.
        String encryptedAccessTokenValue = prefs.cipher.encrypt(refreshToken);
        prefs.prefs.edit().putString("KEY_REFRESH_TOKEN", encryptedAccessTokenValue).commit();
        prefs.prefs.edit().putLong("KRTEA", refreshTokenExpiresAt).commit();
        prefs.prefs.edit().putLong("KATEA", accessTokenExpiresAt).commit();
        // An already scheduled refresh is kept, so its original time is used rather than this
        // token's expiry.
        if (!tokenManager.isRefreshScheduled()) {
            tokenManager.scheduleRefresh(token.accessTokenExpiresAt);
        }
    }

    public static interface AuthCallback {
        void onSuccess();

        void onFailure();
    }
}
