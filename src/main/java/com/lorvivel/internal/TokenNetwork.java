/*
 * Performs the token calls against the API with blocking requests. refreshToken posts the stored
 * client id, secret and refresh token; upgradeToken posts with the older SDK token as the auth
 * token; deleteToken sends a DELETE for a given token. Replies to refresh and upgrade go through
 * parseTokenResponse, which builds a Token from the data object or returns null. Volley errors
 * from refresh and upgrade propagate to the caller, while deleteToken catches everything and
 * reports only true or false.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenNetwork extends TokenRevoker {

    public Token refreshToken(final Context context) throws VolleyError {
        String urlStr = ServerUrlProvider.getApiBaseUrl(context.getApplicationContext()) + "api/v1/token/refresh";
        RequestBuilder request = new RequestBuilder();
        request.url = urlStr;
        request.method = Request.Method.POST;
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        String appUid = preferences.getAppUid();
        // The secret and the refresh token are stored encrypted and are decrypted here; appUid is
        // read directly.
        String appSecret = preferences.cipher.decrypt(preferences.prefs.getString("KEY_APP_SECRET", null));
        String refreshToken = preferences.cipher.decrypt(preferences.prefs.getString("KEY_REFRESH_TOKEN", null));

        String errorMsg = "";
        // If any of the three is missing or empty, no request is sent and null is returned.
        if (TextUtils.isEmpty(appUid) || TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(refreshToken)) {

            // The message names only values that are null, so an empty but non-null value is left
            // out of it. Example: with appUid and appSecret both null, it reads "missing
            // parameters: appID appSecret".
            if (appUid == null) {
                errorMsg = "appID";
            }

            if (appSecret == null) {
                errorMsg = errorMsg + " appSecret";
            }

            if (refreshToken == null) {
                errorMsg = errorMsg + " refreshToken";
            }
            String errorMessage = "missing parameters: " + errorMsg;
            Logger.log(context, Logger.Level.ERROR, Logger.Category.CREDENTIALS, Logger.Type.DEFAULT, "TokenNetwork", "refreshToken", errorMessage);
            return null;
        }
        try {
            JSONObject params = new JSONObject();
            // A JSONException while building the body is caught below and also yields null.
            params.put("clientUid", appUid).put("clientSecret", appSecret).put("refreshToken", refreshToken);
            request.params = params;
            if (TextUtils.isEmpty(request.url)) {
                throw new IllegalArgumentException("Missing url");
            }
            if (request.method == -1) {
                throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
            }

            // A VolleyError here is not caught and reaches the caller.
            JSONObject object = NetworkRequestWrapper.executeBlockingThrowsVolleyError(context, request);
            return parseTokenResponse(context, object);
        } catch (JSONException e) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.CREDENTIALS, "TokenNetwork", "refreshToken()", e);
            return null;
        }
    }

    public Token upgradeToken(Context context) throws VolleyError {
        String url = ServerUrlProvider.getApiBaseUrl(context.getApplicationContext()) + "api/v1/token/upgrade";
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        String oldSdkToken = preferences.getUserAuthToken(preferences.getAppUid());
        // The old token is saved before the request, so it stays recorded even if the upgrade call
        // throws.
        preferences.setOldSdkToken(oldSdkToken);
        RequestBuilder request = new RequestBuilder(null);
        RequestBuilder.setUrl(request, url);
        RequestBuilder.setMethod(request, Request.Method.POST);
        request.authToken = oldSdkToken;
        if (TextUtils.isEmpty(request.url)) {
            throw new IllegalArgumentException("Missing url");
        }
        if (request.method == -1) {
            throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
        }
        JSONObject object = NetworkRequestWrapper.executeBlockingThrowsVolleyError(context, request);
        return parseTokenResponse(context, object);
    }

    public boolean deleteToken(Context context, String token) {
        // The token travels in the query string, while the auth header carries the current user
        // token set below.
        String url = ServerUrlProvider.getApiBaseUrl(context.getApplicationContext()) + "api/v1/token?token=" + token;
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        RequestBuilder request = new RequestBuilder();
        request.url = url;
        request.method = Request.Method.DELETE;

        try {
            request.authToken = preferences.getUserAuthToken(preferences.getAppUid());
            if (TextUtils.isEmpty(request.url)) {
                throw new IllegalArgumentException("Missing url");
            }
            if (request.method == -1) {
                throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
            }
            JSONObject object = NetworkRequestWrapper.executeBlockingThrowsVolleyError(context, request);
            // Only status 204 counts as success; any other code falls through to false.
            int status = object.getInt("status_code");

            if (status == 204) {
                return true;
            }
        } catch (Exception e) {
            // Any exception, including a VolleyError or a missing status_code, is logged and gives
            // false.
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.CREDENTIALS, "TokenNetwork", "deleteToken()", e);

            String message = e.getMessage();
            // An auth failure, detected by text in the exception message, clears the saved old SDK
            // token.
            if (message != null && message.contains("AuthFailureError")) {
                preferences.setOldSdkToken(null);
            }
        }
        return false;
    }

    /**
     * All four values are required: a missing one, or a missing data, accessToken or refreshToken
     * object, is logged and returns null. Expiration values are passed on as given, with no unit
     * conversion.
     */
    public final Token parseTokenResponse(Context context, JSONObject jsonObject) {
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject accessTokenTemp = data.getJSONObject("accessToken");
            JSONObject refreshTokenTemp = data.getJSONObject("refreshToken");

            String accessToken = accessTokenTemp.getString("token");
            long accessTokenExpiration = accessTokenTemp.getLong("expirationTime");
            String refreshToken = refreshTokenTemp.getString("token");
            long refreshTokenExpiration = refreshTokenTemp.getLong("expirationTime");

            return new Token(accessToken, accessTokenExpiration, refreshToken, refreshTokenExpiration);
        } catch (JSONException e) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.CREDENTIALS, "TokenNetwork", "parseResponse()", e);
        }
        return null;
    }
}
