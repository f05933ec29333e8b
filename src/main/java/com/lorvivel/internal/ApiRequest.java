/*
 * Base for API calls that must pass an authentication check before their AuthenticatedRequest is
 * sent. execute starts the check, and on success ensureAuthenticated compares the current time in
 * seconds with a stored expiry before calling request.send. Every failure path ends in
 * reportTokenExpired, which sends a fixed message to the listener on request.config. Set request
 * before execute, because even the no-context path reads request.config; the preference and time
 * checks also read context.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

public abstract class ApiRequest
{
    public Context context;
    public abstract String getPath();

    /**
     * Set by ensureAuthenticated just before its single re-check and never reset here, so a later
     * expired pass on the same instance reports expiry at once.
     */
    public boolean retried;

    public AuthenticatedRequest request;

    /**
     * Without a context, this reports an expired token at once. From the check, onFailure reports
     * expiry and onSuccess goes on to ensureAuthenticated.
     */
    public void execute()
    {
        if (context != null)
        {
            AuthFailureManager.getInstance().checkAuthentication(context.getApplicationContext(), new AccessTokenBroadcaster.AuthCallback()
            {
                @Override
                public void onFailure()
                {
                    ApiRequest.this.reportTokenExpired();
                }

                @Override
                public void onSuccess()
                {
                    ApiRequest.this.ensureAuthenticated();
                }
            });
        }
        else
        {
            reportTokenExpired();
        }
    }

    /**
     * Rebuilds RemoteConfig from the stored remote configuration string on every call, then asks
     * whether getPath is an allowed exposed API.
     */
    public boolean isAllowed()
    {
        final SecurePreferences instance =
                SecurePreferences.getInstance(context);
        String remoteConfiguration = instance.getRemoteConfiguration();
        RemoteConfig configuration = new RemoteConfig(remoteConfiguration, context);
        return(configuration.isExposedApiAllowed(getPath()));
    }

    public boolean isTokenValid()
    {
        Context context = this.context;
        SecurePreferences securePreferences = SecurePreferences.getInstance(context);
        // getTime is divided by 1000, so the stored value is compared as seconds. If nothing is
        // stored, the default 0 makes the token invalid for any non-negative time. E.g. getTime
        // 5,000,500 gives 5000, which is valid only if the stored value exceeds 5000.
        return ((LorvivelTimeStampUtil.getInstance().getTime(context) / 1000) < securePreferences.prefs.getLong("KATEA", 0L));
    }

    public static void handleExpiredToken(ApiRequest request)
    {
        request.reportTokenExpired();
    }

    public final void reportTokenExpired() {
        // With no listener on the config, the expiry goes unreported.
        ResponseListener listener = request.config.listener;
        if (listener != null) {
            final String message = "Access Token Expired - please authenticate again";
            listener.onResultError(message, null);
        }
    }

    /**
     * Runs the request when isTokenValid is true. Otherwise it re-checks authentication once per
     * instance, guarded by retried, and after that reports the expired-token error.
     */
    public void ensureAuthenticated()
    {
        if (isTokenValid())
        {
            request.send();
        }
        else if (!retried)
        {
            retried = true;
            AuthFailureManager.getInstance().checkAuthentication(context, new AccessTokenBroadcaster.AuthCallback()
            {
                @Override
                public void onFailure()
                {
                    handleExpiredToken(ApiRequest.this);
                }

                @Override
                public void onSuccess()
                {
                    AuthenticatedRequest request = ApiRequest.this.request;
                    request.send();
                }
            });
        }
        else {
            reportTokenExpired();
        }
    }

}
