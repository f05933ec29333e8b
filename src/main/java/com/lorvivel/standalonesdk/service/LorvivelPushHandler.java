package com.lorvivel.standalonesdk.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.AppContextHolder;
import com.lorvivel.internal.CommandFactory;
import com.lorvivel.internal.CommandScheduler;
import com.lorvivel.internal.EngagementHelper;
import com.lorvivel.internal.RequestQueueFactory;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.Token;
import com.lorvivel.standalonesdk.events.LorvivelEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's side of the pushes its server sends (FCM data messages marked "lorvivel_push"); the
 * host's messaging service hands every message it receives to handlePush.
 * - "tokens" answers the push request of the anonymous sign-in (api/v2/users/silent/tokens): the
 *   SDK token, the access and refresh tokens are stored and the sign-in completes
 *   (ACTION_COMPLETE_SYNC_CALLED, heard by AuthenticateManager, which moves the state to
 *   AuthenticatedAnonymously).
 * - "event" carries an event the user subscribed to; it is handed back to the host.
 * - "command" carries a command of the server in its JSON form ("command": the command's JSON,
 *   {"command": code, ...}); it is scheduled as CommandScheduler schedules a command (a CommandJob
 *   with the command's JSON), which runs it.
 */
public class LorvivelPushHandler {

    public static final String KEY_PUSH = "lorvivel_push";

    /**
     * @return the event an event push carries, for the host to act on; null for the SDK's own
     * pushes and for messages that are not the SDK's.
     */
    public static LorvivelEvent handlePush(Context context, Map<String, String> data) {
        String type = data != null ? data.get(KEY_PUSH) : null;
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                "LorvivelPushHandler", "handlePush()", type);
        if ("tokens".equals(type)) {
            storeTokens(appContext, data);
            return null;
        }
        if ("event".equals(type) && !TextUtils.isEmpty(data.get("event_name"))) {
            EngagementHelper.tagPushEngagement(appContext);
            return new LorvivelEvent(data.get("event_name"));
        }
        if ("command".equals(type) && !TextUtils.isEmpty(data.get("command"))) {
            try {
                CommandScheduler.scheduleCommand(appContext, CommandFactory.create(appContext, new JSONObject(data.get("command"))));
            } catch (JSONException e) {
                Logger.logException(appContext, Logger.Level.ERROR, Logger.Category.SERVICE, "LorvivelPushHandler", "handlePush()", e);
            }
        }
        return null;
    }

    private static void storeTokens(Context context, Map<String, String> data) {
        String sdkToken = data.get("sdk_token");
        String accessToken = data.get("access_token");
        if (TextUtils.isEmpty(sdkToken) || TextUtils.isEmpty(accessToken)) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                    "LorvivelPushHandler", "storeTokens()", "push without tokens");
            return;
        }
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.setAccessToken(sdkToken);
        if (!TextUtils.isEmpty(data.get("lorvivel_id"))) {
            preferences.setLorvivelId(data.get("lorvivel_id"));
        }
        Token token = new Token(accessToken, parseLong(data.get("access_token_expires_at")),
                data.get("refresh_token"), parseLong(data.get("refresh_token_expires_at")));
        RequestQueueFactory.createRequestQueue(context).saveTokens(context, token);
        AppContextHolder.getInstance().sendSyncCompleteBroadcast(context, context.getPackageName());
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
