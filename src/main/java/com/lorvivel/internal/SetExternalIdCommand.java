/*
 * Sends the user's external ID to api/v1/users/current/external_ids as a blocking POST. The ID
 * comes from an intent extra or from the "value" key of serialised command JSON, and writeExtras
 * writes it back under that key. execute stops, logging an error, when the user is not logged in,
 * when the ID is empty, or when remote configuration blocks the endpoint. It then builds a
 * RequestBuilder and runs it through NetworkRequestWrapper.executeBlocking. A null response leads
 * to onRequestFailed.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SetExternalIdCommand extends ServiceCommand {

    /**
     * Stays null when the intent lacks the extra or the JSON lacks "value".
     */
    public String externalId;

    public SetExternalIdCommand(Context context, Intent intent) {
        super(context, intent);

        if (intent.hasExtra("EXTRA_EXTERNAL_ID")) {
            externalId = intent.getStringExtra("EXTRA_EXTERNAL_ID");
        }
    }

    public SetExternalIdCommand(Context context, JSONObject jsonObject) {
        super(context, jsonObject);

        // The null fallback keeps a missing key as null rather than an empty string.
        externalId = jsonObject.optString("value", null);
    }

    @Override
    public void writeExtras(JSONObject dataJson) throws JSONException {
        // An empty ID is left out, so a command restored from this JSON gets null back.
        if (!TextUtils.isEmpty(externalId)) {
            dataJson.put("value", externalId);
        }
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public void execute() {
        // The checks run in order and each one returns without calling onRequestFailed. Only a
        // failed request reaches that path.
        if (!SecurePreferences.getInstance(appContext).isLoggedIn()) {
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SetExternalIdCommand", "executeOnline()", "User is not logged in. cannot perform command");
            return;
        }

        if (TextUtils.isEmpty(externalId)) {
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SetExternalIdCommand", "executeOnline()", "External ID is empty. cannot perform command");
            return;
        }

        if (!new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(), appContext).isExposedApiAllowed("api/v1/users/current/external_ids")) {
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SetExternalIdCommand", "executeOnline()", "api/v1/users/current/external_ids is restricted on remote configuration");
            return;
        }

        String url = ServerUrlProvider.getApiBaseUrl(appContext) + "api/v1/users/current/external_ids";

        JSONObject jsonObject = new JSONObject();
        try {
            // The body carries the same "value" key that the command's own JSON uses.
            jsonObject.put("value", externalId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBuilder params = new RequestBuilder();
        params.url = url;
        params.method = Request.Method.POST;
        params.jsonBody= jsonObject;
        // Passes on the sync source that the base command holds.
        params.syncSource = syncSource;

        Context applicationContext = appContext.getApplicationContext();
        if (TextUtils.isEmpty(params.url)) {
            throw new IllegalArgumentException("Missing url");
        }
        if (params.method == -1) {
            throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
        }

        // Only a null result counts as failure. Any non-null response is accepted without further
        // checks.
        if (NetworkRequestWrapper.executeBlocking(applicationContext, params) == null) {
            logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "SetExternalIdCommand", "executeOnline()", "Failed");
            // Reports the URL with code 1. canRetry is false, so this is the final attempt as far
            // as this command declares.
            onRequestFailed(url, 1);
        }

    }

    @Override
    public void onPrepare() {

    }
}
