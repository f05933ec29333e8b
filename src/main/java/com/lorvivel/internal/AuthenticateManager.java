/*
 * Drives anonymous authentication: sendPushRequest posts the code to the silent-token endpoint
 * through the shared network queue, schedulePushRequest arms a backed-off alarm for retries, and
 * syncCompleteReceiver finishes the flow when the sync-complete broadcast arrives. Every path
 * reports progress through onStateChanged, which persists the state ordinal in SecurePreferences
 * and posts a listener callback on the main thread. The single instance from getInstance shares
 * requestAttempts, retryAlarm and registeredContext across calls. sendPushRequest stops sending
 * once the flow is authenticated, failed or logged in (unless inProgress is set), or once
 * isAuthExpired reports too many attempts or too much time; cancelPushRequest then drops queued
 * requests and the scheduled job.
 */
package com.lorvivel.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.lorvivel.android.authentication.PushRequestReceiver;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that makes sure the authentication is performed.
 */

public class AuthenticateManager implements AnonymousAuthenticationStateListener {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    public static AuthenticateManager instance;
    /**
     * Current authentication state, restored from KEY_AUTH_STATE in the constructor and afterwards
     * replaced through onStateChanged.
     */
    public AuthenticationState state;
    public Context pushContext;
    /**
     * When null, cancelPushRequest only logs and cannot cancel the push request job.
     */
    public JobScheduler jobScheduler;
    /**
     * Created on the first schedulePushRequest call together with pushReceiver, so the receiver is
     * registered only once.
     */
    public PushRetryAlarm retryAlarm;
    public PushRequestReceiver pushReceiver;
    /**
     * Counts every sendPushRequest call, including calls that return early; isAuthExpired treats a
     * count above AUTH_RETRIES as expired.
     */
    public int requestAttempts;
    /**
     * Context the sync-complete receiver is registered on; set to null after unregistering, so a
     * later path does not unregister it again.
     */
    public Context registeredContext;
    /**
     * While true, sendPushRequest skips its already-authenticated check and goes on to the expiry
     * check and the request.
     */
    public boolean inProgress;
    /**
     * Receives each state change on the main thread through stateNotifier.
     */
    public AnonymousAuthenticationStateListener stateListener;
    public String authToken;
    public Handler handler;
    public SecurePreferences prefs;
    /**
     * Sent as the REQUEST_CODE extra of each retry alarm intent.
     */
    public String requestCode;
    public String overrideToken;

    /**
     * Tag on every push request, letting cancelPushRequest drop all of them from the request queue
     * at once.
     */
    public static final String PUSH_REQUEST_TAG = "pushRequestTag";

    /**
     * Preference key holding the first push request time that isAuthExpired measures from.
     */
    public static final String KEY_FIRST_PUSH_REQUEST_AT = "KEY_FIRST_PUSH_REQUEST_AT";
    /**
     * Preference key holding the state as an ordinal, so reordering AuthenticationState changes
     * what restoreAuthState reads back.
     */
    public static final String KEY_AUTH_STATE = "KEY_AUTH_STATE";

    private static final String ACTION_SYNC_COMPLETE = "com.lorvivel.android.ACTION_COMPLETE_SYNC_CALLED";
    /**
     * Because requestAttempts is incremented before the check, the eleventh sendPushRequest call
     * is the first one counted as expired.
     */
    private static final int AUTH_RETRIES = 10;
    /**
     * Largest allowed gap between the current time and KEY_FIRST_PUSH_REQUEST_AT before
     * isAuthExpired reports expiry.
     */
    private static final long AUTH_TIME_LIMIT = 600000;
    /**
     * Reads the state field when it runs rather than when it is posted, so several quick changes
     * can reach the listener as only the latest state.
     */
    public Runnable stateNotifier;

    /**
     * On the sync-complete action this cancels pending push requests, tells LorvivelReceiver that
     * authentication succeeded, stores the login time and moves the state to
     * AuthenticatedAnonymously.
     */
    public BroadcastReceiver syncCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(ACTION_SYNC_COMPLETE)) {
                Context appContext = context.getApplicationContext();
                // Outstanding push requests and the job are cancelled as soon as authentication is
                // done.
                cancelPushRequest(appContext);
                Intent successIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
                // The explicit component makes the success broadcast go only to LorvivelReceiver.
                successIntent.setComponent(new ComponentName(appContext, LorvivelReceiver.class));
                appContext.sendBroadcast(successIntent);
                SecurePreferences loginPrefs = SecurePreferences.getInstance(appContext);
                long currentTime = LorvivelTimeStampUtil.getInstance().getTime(context);
                // The login time is taken from the same clock that isAuthExpired uses.
                loginPrefs.prefs.edit().putLong("KEY_SET_LOGIN_TIME", currentTime).apply();
                onStateChanged(AuthenticationState.AuthenticatedAnonymously);
                try {
                    // Unregisters the receiver on its own context; an exception, such as the one
                    // for a receiver that is not registered, is swallowed.
                    if (registeredContext != null && syncCompleteReceiver != null) {
                        registeredContext.unregisterReceiver(syncCompleteReceiver);
                        registeredContext = null;
                    }
                } catch (Throwable ignored) {
                }
                Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                        "AuthenticateManager", "authenticationCompleted()", null);
            }
        }
    };

    /**
     * prefs must be assigned before restoreAuthState, which reads it; the handler is bound to the
     * main looper, so stateNotifier always runs on the main thread.
     */
    public AuthenticateManager(Context ctx) {
        prefs = SecurePreferences.getInstance(ctx);
        restoreAuthState(ctx);
        handler = new Handler(Looper.getMainLooper());
        stateNotifier = new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) stateListener.onStateChanged(state);
            }
        };
    }

    /**
     * The context passed on the first call builds the instance; contexts passed later are ignored.
     */
    public static AuthenticateManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AuthenticateManager(ctx);
        }
        return instance;
    }

    /**
     * Sends the push request that exchanges the given code for an access token.
     */
    public void sendPushRequest(Context ctx, String esToken, final ResponseListener listener) {
        // Counted before any check, so calls that return early also use up attempts.
        requestAttempts++;
        final Context appContext = ctx.getApplicationContext();
        // A completed flow, or a logged-in user, gets an error on the listener and the remaining
        // requests are cancelled, unless inProgress forces a new attempt.
        if (!inProgress && (isAuthenticatedOrFailed() || SecurePreferences.getInstance(appContext).isLoggedIn())) {
            listener.onResultError("Authentication completed", null);
            Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type
                    .DEFAULT, "AuthenticateManager", "sendPushRequest()", "already authenticated");
            cancelPushRequest(appContext);
            return;
        }
        // Expiry ends the flow: the listener gets an error and the receiver is dropped; unless the
        // flow is already authenticated or failed, a failure broadcast goes out and the state
        // becomes FailedReceivingAccessToken.
        if (isAuthExpired(appContext)) {
            listener.onResultError("Authentication expired", null);
            Context context = ctx.getApplicationContext().getApplicationContext();
            cancelPushRequest(context);
            try {
                if (registeredContext != null && syncCompleteReceiver != null) {
                    registeredContext.unregisterReceiver(syncCompleteReceiver);
                    registeredContext = null;
                }
            } catch (Throwable ignored) {
            }
            if (isAuthenticatedOrFailed()) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category
                        .AUTHENTICATION, Logger.Type.DEFAULT, "AuthenticateManager",
                        "authenticationFailed()", "already authenticated");
            } else {
                Logger.log(context, Logger.Level.ERROR, Logger.Category
                        .AUTHENTICATION, Logger.Type.DEFAULT, "AuthenticateManager",
                        "authenticationFailed()", null);
                Intent intent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
                context.sendBroadcast(intent);
                onStateChanged(AuthenticationState.FailedReceivingAccessToken);
            }
            return;
        }
        if (appContext != null) {

            String path = "api/v2/users/silent/tokens";

            String baseUrl = ServerUrlProvider.getApiBaseUrl(ctx);
            // A null base URL leaves the relative path as the whole URL.
            String url = baseUrl == null ? path : baseUrl + path;

            RemoteConfig remoteConfig =
                    new RemoteConfig(SecurePreferences.getInstance(appContext).getRemoteConfiguration(),
                            appContext);
            // When remote config does not expose this path nothing is sent, yet the state below
            // still moves to AccessTokenRequested.
            if (remoteConfig.isExposedApiAllowed(path)) {
                RequestBuilder request = new RequestBuilder();
                request.url = url;
                // POST
                request.method = Request.Method.POST;
                request.tag = PUSH_REQUEST_TAG;
                request.extra = null;
                JSONObject body = new JSONObject();
                try {
                    // The body is {"code": esToken}; a JSONException is only printed, and the body
                    // is sent without the field.
                    body.put("code", esToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.body = body;
                // Success and error both report back to the caller's listener.
                request.successListener = new VolleyResponseHandler(listener, null);
                request.errorListener = new NullResultCallback(listener, null);
                request.retryPolicy = new DefaultRetryPolicy(0, -1, 1f);
                if (TextUtils.isEmpty(request.url)) {
                    throw new IllegalArgumentException("Missing url");
                }
                if (request.method == -1) {
                    throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
                }
                NetworkRequestWrapper.enqueue(appContext.getApplicationContext(), request);
            }
        }
        // Reached after any request attempt, including the one blocked by remote config.
        onStateChanged(AuthenticationState.AccessTokenRequested);
    }

    /**
     * Checks whether the push request attempts exceeded the retry count or the token validity time window
     *
     * @param ctx application context
     */
    public final boolean isAuthExpired(Context ctx) {
        // Example: after eleven calls requestAttempts is 11, which is above 10, so the flow counts
        // as expired.
        boolean expiredByCycles = requestAttempts > AUTH_RETRIES;
        boolean expiredByTime =
                (LorvivelTimeStampUtil.getInstance().getTime(ctx) - prefs.prefs.getLong(KEY_FIRST_PUSH_REQUEST_AT, 0L))
                        > AUTH_TIME_LIMIT;
        return expiredByTime || expiredByCycles;
    }

    public final void restoreAuthState(Context ctx) {
        // -1 means no state is stored; any other value is used as an index into
        // AuthenticationState.values().
        int ordinal = prefs.prefs.getInt(KEY_AUTH_STATE, -1);
        state = ordinal == -1 ? AuthenticationState.NotAuthenticated : AuthenticationState
                .values()[ordinal];
        // A logged-in user whose stored state is not authenticated is promoted to
        // AuthenticatedAnonymously and written back directly, without notifying the listener.
        if (SecurePreferences.getInstance(ctx).isLoggedIn() && !isAuthenticated()) {
            state = AuthenticationState.AuthenticatedAnonymously;
            prefs.prefs.edit().putInt(KEY_AUTH_STATE, state.ordinal()).apply();
        }
    }

    public void schedulePushRequest(Context ctx) {
        // The application context is kept in pushContext and used for registration, so the
        // receiver is tied to the application rather than to the caller.
        ctx = ctx.getApplicationContext();
        // First call only: creates the alarm holder and registers pushReceiver for the retry
        // action.
        if (retryAlarm == null) {
            retryAlarm = new PushRetryAlarm(ctx);
            pushReceiver = new PushRequestReceiver();
            IntentFilter intentFilter = new IntentFilter("action.alarm.retry_push_request");
            // the SDK's own alarm broadcast: not exported (Android 13 and later need the flag)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(pushReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(pushReceiver, intentFilter);
            }
        }
        pushContext = ctx;
        PushRetryAlarm alarm = retryAlarm;
        // Incremented before the delay is computed, so the first retry uses exponent 0.
        alarm.retryCount++;
        // The previous alarm is cancelled, so only the newest retry stays scheduled.
        if (alarm.retryPendingIntent != null) {
            alarm.alarmManager.cancel(alarm.retryPendingIntent);
        }
        alarm.retryIntent = new Intent(ctx, PushRequestReceiver.class);
        alarm.retryIntent.setAction("action.alarm.retry_push_request");
        alarm.retryIntent.putExtra("REQUEST_CODE", requestCode);
        alarm.retryPendingIntent = PendingIntent.getBroadcast(ctx, 0, alarm.retryIntent, PendingIntent.FLAG_IMMUTABLE);
        // 3 minutes, doubled on every retry
        long delay = (long) Math.pow(2.0, alarm.retryCount - 1L) * 180000L;
        // ELAPSED_REALTIME counts from boot and does not wake the device to deliver the alarm.
        alarm.alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay,
                alarm.retryPendingIntent);
        Logger.log(ctx, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, "AuthenticateManager", "schedulePushRequest()", null);
    }

    /**
     * Stores the auth token as credential type 1, or the stored Firebase token when the auth token
     * is empty.
     */
    public final void sendToken(Context ctx) {
        if (!TextUtils.isEmpty(authToken)) {
            new CredentialStore().setCredential(ctx, authToken, 1);
        } else {
            String fcmToken = SecurePreferences.getInstance(ctx).getFirebaseToken();
            new CredentialStore().setCredential(ctx, fcmToken, 1);
        }
    }

    @Override
    public synchronized void onStateChanged(AuthenticationState state) {
        this.state = state;
        prefs.prefs.edit().putInt(KEY_AUTH_STATE, state.ordinal()).apply();
        // postAtFrontOfQueue puts the notification ahead of other work already queued on the main
        // thread.
        handler.postAtFrontOfQueue(stateNotifier);
    }

    /**
     * True in the terminal states: either authenticated state or FailedReceivingAccessToken.
     */
    public final boolean isAuthenticatedOrFailed() {
        boolean authenticated = isAuthenticated();
        boolean failed = AuthenticationState.FailedReceivingAccessToken.equals(state);
        return authenticated || failed;
    }

    /**
     * Both Authenticated and AuthenticatedAnonymously count as authenticated.
     */
    public final boolean isAuthenticated() {
        boolean anonAuth = AuthenticationState.AuthenticatedAnonymously.equals(state);
        boolean authenticated = AuthenticationState.Authenticated.equals(state);
        return anonAuth || authenticated;
    }

    public void cancelPushRequest(Context ctx) {
        ctx = ctx.getApplicationContext();
        // Drops every request still queued under PUSH_REQUEST_TAG.
        RequestManager.getInstance(ctx).requestQueue.cancelAll(PUSH_REQUEST_TAG);
        if (jobScheduler != null) {
            // id of the push request job
            jobScheduler.cancel(802160651);
            Logger.log(ctx, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                    "AuthenticateManager", "cancelPushRequest() cancel job service", null);

        } else {
            Logger.log(ctx, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                    "AuthenticateManager", "cancelPushRequest() JobScheduler is null", null);

        }
    }

}
