/*
 * Wraps one LorvivelApiClient behind a lazily created singleton and drives its anonymous sign-in.
 * initLorvivelConnection or authenticateBackground must run first, because they are what create
 * the client. Several other methods quietly do nothing while the client is null, but
 * subscribeToEvent and unsubscribeFromEvent call it directly. Sign-in fetches a Firebase messaging
 * token, sends it in an AnonymousAuthenticationRequest, and then waits on a registered state
 * listener. On AuthenticatedAnonymously it subscribes to the CTA moments, registers the token
 * again and notifies the caller's onAuthenticationCompleted. The remaining methods forward
 * subscription, status, forget-me and user-attribute calls to the SDK, log the results and pass
 * them on to optional callbacks.
 */
package com.pridevex.mydays;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvivel.core.attributes.InvalidUserAttributeException;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.data.PickerCallback;
import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.AuthenticationRequest;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.util.LorvivelUtil;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LorvivelConnection
{

	/**
	 * All client state lives on this single instance, so code that calls getInstance() elsewhere
	 * reaches the same mLorvivelApiClient.
	 */
	private static LorvivelConnection sInstance;
    /**
     * Null until initLorvivelConnection or authenticateBackground assigns it. The asynchronous
     * callbacks read this field when they run, not when the request was started. So they use
     * whatever client is current at that moment, which may be one that authenticateBackground
     * swapped in meanwhile.
     */
    private LorvivelApiClient mLorvivelApiClient;
    private static final String TAG = "LorvivelConnection";
    /**
     * Filled only by fetchPermissions, from the current client's app id and secret plus six named
     * permissions.
     */
    private AuthenticationRequest mAuthenticateRequest;
    private ArrayList<Permission> mPermissions;

    /**
     * Outcome of an anonymous sign-in. At most one of these methods is called per attempt, and
     * neither is called if the token fetch fails or the sign-in is skipped.
     */
    public interface onAuthenticationCompleted
    {
        void authSuccessful();
        void authFailed();
    }
    /**
     * Receives either the SDK user id or the literal "UnKnown" when the user details request
     * fails.
     */
    public interface onUserIdIsReady {
        void userIdIsReady(String userId);
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static LorvivelConnection getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LorvivelConnection();
        }
        return sInstance;
    }

     /**
      * Returns without any callback when listener is null, and also when no client exists yet.
      * Callers must therefore not wait on it before sign-in setup has created the client.
      */
     void getLorvivelUserId(final onUserIdIsReady listener) {

        if (listener == null) {
            return;
        }

         if(mLorvivelApiClient != null){
             mLorvivelApiClient.getUserDetails(new UserDetailsCallbacks() {
                 @Override
                 public void onSuccess(UserDetails data) {
                     // The id sits inside the payload returned by getData(), not on the details
                     // object itself.
                     listener.userIdIsReady(data.getData().getLorvivelId());
                 }

                 @Override
                 public void onFailure(Bundle resultData, int error) {
                     listener.userIdIsReady("UnKnown");
                 }
             });
         }

     }

    /* * * * * * * * * * * * * * *
     *   Authentication methods    *
     * * * * * * * * * **/


    public void initLorvivelConnection(final Context contextfinal, final onAuthenticationCompleted listener)
    {

        // Keeps an existing client, then asks a remote config endpoint whether the request comes
        // from the EEA or an unknown region. If it does, the client is rebuilt and, when logged
        // in, told to forgetMe, and no sign-in follows. Otherwise anonymous sign-in starts, unless
        // the client is already logged in or signing in. listener is not called on the EEA path,
        // on the skip path, or when the check fails.
        OkHttpClient client = new OkHttpClient();

        // Only creates a client when none exists, so repeated calls reuse the first one until the
        // consent branch below replaces it.
        if (mLorvivelApiClient == null)
        {
            mLorvivelApiClient = LorvivelApiClient.getClient(contextfinal, getAppUid(contextfinal), getAppSecret(contextfinal));
        }
        // Check for GDPR activation
        Request request = new Request.Builder().url("https://adservice.google.com/getconfig/pubvendors").build();
        // enqueue runs the request off the calling thread, so everything below happens after this
        // method has already returned.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged, so no sign-in is attempted and listener is
                // never told.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status closes the response and throws out of the callback. That
                // ends this path with no sign-in and no listener call.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                try {
                    // string() consumes the response body, so it can be read only once here.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // optBoolean gives false when the key is missing, so a body without the flag
                    // falls through to normal sign-in.
                    if (jsonObject.optBoolean("is_request_in_eea_or_unknown"))
                    {
                        // getClient is called again even though a client was already set up above.
                        mLorvivelApiClient = LorvivelApiClient.getClient(contextfinal,
                                getAppUid(contextfinal), getAppSecret(contextfinal));
                        if(LorvivelConnection.this.mLorvivelApiClient != null && LorvivelConnection.this.mLorvivelApiClient.isLoggedIn())
                        {
                            // The forget-me result is ignored; returning true only marks the
                            // message as handled.
                            LorvivelConnection.this.mLorvivelApiClient.forgetMe(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return true;
                        }
                    });}

                        // Users flagged as in the EEA or unknown are never signed in by this
                        // method.
                        return;
                    }

                // Guards the case where getClient returned null at the start of this method.
                if(LorvivelConnection.this.mLorvivelApiClient == null){ return;}

                // Prevents a second sign-in while one is finished or still running. listener is
                // not called here, so callers who rely on it may need to check isLoggedIn first.
                if(LorvivelConnection.this.mLorvivelApiClient.isLoggedIn() || LorvivelConnection.this.mLorvivelApiClient.isAuthInProgress()) {
                    return;
                }

                // The messaging token is the only input to the anonymous request. If fetching it
                // fails, the flow ends silently with no listener call.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    return;
                                }
                                final String token = task.getResult();
                                // Reads the field through the outer instance, not a captured
                                // local, so a client replaced in the meantime is the one that gets
                                // authenticated.
                                LorvivelConnection.this.mLorvivelApiClient.authenticate(new AnonymousAuthenticationRequest(token),new AnonymousAuthenticateCallBack()
                                {
                                    @Override
                                    public void onSuccess(AnonymousAuthenticateData data)
                                    {
                                        // onSuccess only means the request was accepted. The final
                                        // outcome arrives through the state listener registered
                                        // below.
                                        Log.i(getClass().getSimpleName(), "finished authenticating your lorvivel userID : " + data.getLorvivelUserId());

                                        // Each handled case unregisters the listener, so it acts
                                        // at most once per attempt. States other than the three
                                        // listed are ignored and leave it registered.
                                        AnonymousAuthenticationStateListener listenerX = new AnonymousAuthenticationStateListener()
                                        {
                                            @Override
                                            public void onStateChanged(AuthenticationState authenticationState)
                                            {
                                                switch (authenticationState)
                                                {
                                                    case AuthenticatedAnonymously:

                                                        // The context comes from the client because this
                                                        // callback has no direct access to the Context
                                                        // passed to the method.
                                                        Analytics.logEvent(mLorvivelApiClient.getContext(), "lorvivel_authenticate_success");
                                                        Log.i(TAG, "Lorvivel Silent Authentication successful");
                                                        subscribeToCTAEvents();

                                                        mLorvivelApiClient.unregisterAuthStateListener();
                                                        // Fetches the token again and registers it with the
                                                        // client, now that authentication has succeeded.
                                                        LorvivelConnection.getInstance().registerFcm();

                                                        if(listener != null)
                                                            listener.authSuccessful();

                                                        break;
                                                    case NotAuthenticated:
                                                    case FailedReceivingAccessToken:
                                                        mLorvivelApiClient.unregisterAuthStateListener();
                                                        if(listener != null)
                                                            listener.authFailed();

                                                        break;
                                                }
                                            }
                                        };
                                        mLorvivelApiClient.registerAuthStateListener(listenerX);
                                    }

                                    @Override
                                    public void onFailure(int error)
                                    {
                                        // The readable error text is added to the analytics event
                                        // name, so each distinct error code is logged as its own
                                        // event.
                                        String errorStr = SDKUtils.errorCodeToString(error);
                                        Log.e(getClass().getSimpleName(), "Failed to authenticate : " + errorStr);
                                        Analytics.logEvent(mLorvivelApiClient.getContext(), "lorvivel_authenticate_failure " + errorStr);
                                        if(listener != null)
                                            listener.authFailed();

                                    }
                                });
                            }
                        });
                } catch (JSONException e) {
                    // A malformed body is only logged; neither sign-in nor a listener call
                    // follows.
                    e.printStackTrace();
                }
            }
        });

    }

    private void activatePlaced(Context context, boolean allowed) {

        if(context.getResources().getInteger(R.integer.proversion) == 1)
            return ;
        if(allowed) {
            return;

        }

        ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Needs a client. It fetches the current messaging token asynchronously and hands it to the
     * client, and does nothing on a failed fetch or a null token.
     */
    public void registerFcm() {
        if(mLorvivelApiClient != null) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            final String token = task.getResult();

                            if(token != null)
                                mLorvivelApiClient.registerFirebaseToken(token);

                        }
                    });
        }
    }

    /* * * * * * * * * * * * * * *
     *     Helper methods      *
     * * * * * * * * * **/
    private String getAppUid(Context context)
    {
        // App id and secret are read from string resources, so each build carries fixed values
        // that both client-creating methods use.
        return context.getResources().getString(R.string.app_uid);
    }

    private String getAppSecret(Context context)
    {
        return context.getResources().getString(R.string.app_secret);
    }

    private String getGcmSenderId(Context context)
    {
        return context.getResources().getString(R.string.app_gcm_sender_id);
    }

    public void fetchPermissions(Activity activity)
    {
        if(mLorvivelApiClient != null)
        {
            Log.d(TAG, "fetchPermissions() called with: activity = [" + activity + "]");
            // Permission.list builds the permission objects from these six names. They are only
            // stored here and attached to the request built below.
            mPermissions = Permission.list(new String[]{"drivingHabits", "physicalActivity", "sleepingHabits",
                    "presenceAtHome", "presenceAtPlace", "presenceAtWork"});

            mAuthenticateRequest = new AuthenticationRequest();
            // Copies id and secret from the client that exists now. Without a client, both fields
            // keep their earlier values, or null.
            mAuthenticateRequest.setAppId(mLorvivelApiClient.getAppUid());
            mAuthenticateRequest.setAppSecret(mLorvivelApiClient.getAppSecret());
            mAuthenticateRequest.setPermissions(mPermissions);
        }

    }

    public void authenticate(AuthenticateCallback authenticationCallback, String screenName) {
        Log.d(TAG, "authenticate() called with: authenticationCallback = [" + authenticationCallback + "]");
    }



    public void authenticateBackground(final Context context, final onAuthenticationCompleted listener) {
        // Any Throwable raised while setting up is logged and reported to the listener as a
        // failure; errors in the async callbacks are not caught here.
        try
        {
            // Always replaces the current client, unlike initLorvivelConnection, which keeps an
            // existing one and skips the GDPR check.
            mLorvivelApiClient = LorvivelApiClient.getClient(context, getAppUid(context), getAppSecret(context));
            // A null client ends the method without calling listener, because the return happens
            // inside the try and no exception is raised.
            if(mLorvivelApiClient == null)
                return;
            Log.i(getClass().getSimpleName(), "Calling authentication in background");
            // start_2 is logged before the token request is issued and start_1 after it, both
            // before any callback runs.
            Analytics.logEvent(mLorvivelApiClient.getContext(), "lorvivel_authenticate_start_2");

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            final String token = task.getResult();
                            // Follows the same flow as initLorvivelConnection: one outcome per
                            // attempt, unlisted states ignored, and no listener call if the token
                            // fetch fails.
                            LorvivelConnection.this.mLorvivelApiClient.authenticate(new AnonymousAuthenticationRequest(token),new AnonymousAuthenticateCallBack()
                            {
                                @Override
                                public void onSuccess(AnonymousAuthenticateData data)
                                {
                                    Log.i(getClass().getSimpleName(), "finished authenticating your lorvivel userID : " + data.getLorvivelUserId());

                                    AnonymousAuthenticationStateListener listenerX = new AnonymousAuthenticationStateListener()
                                    {
                                        @Override
                                        public void onStateChanged(AuthenticationState authenticationState)
                                        {
                                            switch (authenticationState)
                                            {
                                                case AuthenticatedAnonymously:

                                                    Analytics.logEvent(mLorvivelApiClient.getContext(), "lorvivel_authenticate_success");
                                                    Log.i(TAG, "Lorvivel Silent Authentication successful");
                                                    subscribeToCTAEvents();

                                                    mLorvivelApiClient.unregisterAuthStateListener();
                                                    // Goes through getInstance, which returns this same
                                                    // singleton, so the token is registered on the
                                                    // client that just authenticated.
                                                    LorvivelConnection.getInstance().registerFcm();

                                                    if(listener != null)
                                                        listener.authSuccessful();

                                                    break;
                                                case NotAuthenticated:
                                                case FailedReceivingAccessToken:
                                                    mLorvivelApiClient.unregisterAuthStateListener();
                                                    if(listener != null)
                                                        listener.authFailed();

                                                    break;
                                            }
                                        }
                                    };
                                    mLorvivelApiClient.registerAuthStateListener(listenerX);
                                }

                                @Override
                                public void onFailure(int error)
                                {
                                    String errorStr = SDKUtils.errorCodeToString( error );
                                    Log.e(getClass().getSimpleName(), "Failed to authenticate : "+errorStr);
                                    // The error text becomes part of the event name, exactly as in
                                    // the other sign-in path.
                                    Analytics.logEvent(mLorvivelApiClient.getContext(), "lorvivel_authenticate_failure " + errorStr);
                                    if(listener != null)
                                        listener.authFailed();

                                }
                            });
                        }
                    });
            Analytics.logEvent(mLorvivelApiClient.getContext(), "lorvivel_authenticate_start_1");

        }
        catch (Throwable t) {
            // Covers synchronous failures such as getClient or resource lookups throwing. Because
            // of this, listener can get authFailed even before any network call.
            Log.e(TAG, "Background authentication failed", t);
            if(listener != null)
                listener.authFailed();
        }
    }

    /* * * * * * * * * * * * * * *
     *     Event methods         *
     * * * * * * * * * **/

    public void subscribeToCTAEvents()
    {
        // Does nothing without a client. Each name from LorvivelCTAManager is passed as both
        // string arguments to subscribeToEvent, and results are only logged. An empty list
        // subscribes nothing.
        if(mLorvivelApiClient != null)
        {
            List<String> list = LorvivelCTAManager.getCTALorvivelMoments();

            for (int i=0; i < list.size(); i++ )
            {
                mLorvivelApiClient.subscribeToEvent(list.get(i), list.get(i),
                        new SubscriptionRequestCallbacks()
                        {
                            @Override
                            public void onSuccess(String eventName, Bundle resultData, final String identifier)
                            {
                                Log.i(getClass().getSimpleName(), "Successfully subscribed to event " + eventName);
                            }

                            @Override
                            public void onFailure(String eventName, Bundle resultData, int error)
                            {
                                Log.e(getClass().getSimpleName(), "Failed to subscribe to event " + eventName);
                            }
                        }
                );

            }
        }
    }

    /**
     * Unlike subscribeToCTAEvents, this passes an extra true flag and does not check for a null
     * client. It must only be called after a client exists. callback may be null.
     */
    public void subscribeToEvent(final String eventName, final SubscriptionRequestCallbacks callback){
        Log.d(TAG, "subscribeToEvent() called with: eventName = [" + eventName + "]");
        // The event name is passed as both string arguments, matching the pattern
        // subscribeToCTAEvents uses.
        mLorvivelApiClient.subscribeToEvent(eventName, eventName, true,  new SubscriptionRequestCallbacks() {
            @Override
            public void onSuccess(String eventName, Bundle resultData, final String identifier) {
                Log.d(TAG, "subscribeToEvent.onSuccess() called with: eventName = [" + eventName + "], resultData = [" + resultData + "], identifier = [" + identifier + "]");
                if(callback != null)
                    callback.onSuccess(eventName, resultData, identifier);

            }

            @Override
            public void onFailure(String eventName, Bundle resultData, int error) {
                Log.d(TAG, "subscribeToEvent.onFailure() called with: eventName = [" + eventName + "], resultData = [" + resultData + "], error = [" + SDKUtils.errorCodeToString(error) + "]");
                if(callback != null)
                    callback.onFailure(eventName, resultData, error);
            }
        });
    }

    /**
     * Mirrors subscribeToEvent through removeSubscription, with the same extra flag and the same
     * requirement that a client already exists.
     */
    public void unsubscribeFromEvent(final String eventName, final SubscriptionRequestCallbacks callback){
        Log.d(TAG, "unsubscribeFromEvent() called with: eventName = [" + eventName + "]");
        mLorvivelApiClient.removeSubscription(eventName, eventName, true,  new SubscriptionRequestCallbacks() {
            @Override
            public void onSuccess(String eventName, Bundle resultData, final String identifier) {
                Log.d(TAG, "unsubscribeFromEvent.onSuccess() called with: eventName = [" + eventName + "], resultData = [" + resultData + "], identifier = [" + identifier + "]");
                if(callback != null)
                    callback.onSuccess(eventName, resultData, identifier);
            }

            @Override
            public void onFailure(String eventName, Bundle resultData, int error) {
                Log.d(TAG, "unsubscribeFromEvent.onFailure() called with: eventName = [" + eventName + "], resultData = [" + resultData + "], error = [" + SDKUtils.errorCodeToString(error) + "]");
                if(callback != null)
                    callback.onFailure(eventName, resultData, error);
            }
        });
    }

    /**
     * Returns false while no client exists; otherwise SDKUtils decides, using the given context
     * and the current client.
     */
    public boolean isConnected(Context context)
    {
        if(mLorvivelApiClient != null)
            return SDKUtils.isConnected(context, mLorvivelApiClient);
        return false;
    }


    /**
     * Returns false until a client has been created by one of the two sign-in methods.
     */
    public boolean isLoggedIn()
    {
        if(mLorvivelApiClient != null)
            return mLorvivelApiClient.isLoggedIn();
        return false;
    }

    public void getSubscriptions(final GetSubscriptionsCallbacks callback){
        Log.d(TAG, "getSubscriptions() called");
        // Without a client, this logs and returns without calling callback. A caller waiting on
        // that callback never hears back.
        if (mLorvivelApiClient==null){
            Log.e(TAG,"getSubscriptions: LorvivelApiClient not initialized");
            return;
        }
        mLorvivelApiClient.getSubscriptions(new GetSubscriptionsCallbacks() {
            @Override
            public void onSuccess(List<AppSubscription> list) {
                // The list is turned into event names only for the log line; callback receives the
                // original list unchanged.
                Log.d(TAG, "getSubscriptions.onSuccess() called with: list = [" + getEventsList(list) + "]");
                if(callback != null)
                    callback.onSuccess(list);
            }

            @Override
            public void onFailure(Bundle resultData, int error) {
                Log.d(TAG, "onFailure() called with: bundle = [" + resultData + "], error = [" + SDKUtils.errorCodeToString(error) + "]");
                if(callback != null)
                    callback.onFailure(resultData, error);
            }

            // Builds a bracketed, comma-separated list of event names for logging, and returns an
            // empty string for null. For example, subscriptions named a and b give "[a, b]".
            private String getEventsList(final List<AppSubscription> resultArray)
            {
                if(resultArray == null)
                    return "";
                List<String> mappedEvents = new ArrayList<String>();
                for (AppSubscription s : resultArray)
                {
                    mappedEvents.add(s.eventName);
                }

                // The array is sized to the input list, which matches mappedEvents because exactly
                // one name is added per subscription.
                return Arrays.toString(mappedEvents.toArray(new String[resultArray.size()]));

            }
        });
    }


    /* * * * * * * * * * * * * * *
     *       Activity methods    *
     * * * * * * * * * **/

    public void disconnect()
    {
        Log.d(TAG, "disconnect()");
        // Only the SDK connection is closed; the field keeps the client, so later null checks
        // still see it.
        if(mLorvivelApiClient != null)
            mLorvivelApiClient.disconnect();
    }
    public void forgetMe(Handler.Callback callback)
    {
        // Without a client, the callback is never invoked.
        if(mLorvivelApiClient != null)

            mLorvivelApiClient.forgetMe(callback);
    }

    public void setAppOpenAttributes(Context context)
    {
        try {
            // These are static SDK calls that take only the context, so they work even before
            // mLorvivelApiClient exists. lastAppOpen is set to the current time.
            LorvivelApiClient.setUserAttribute(context, "lastAppOpen", Calendar.getInstance().getTime());
            LorvivelApiClient.setUserAttribute(context, "appVersionName", "4.0.9");
            LorvivelApiClient.setUserAttribute(context, "appVersionCode", 409);
        } catch (InvalidUserAttributeException e) {
            // An invalid attribute skips the ones after it in the try block and is only logged.
            e.printStackTrace();
        }
    }
    public void setRemindersAttributes(Context context, boolean enabled[]) {

        try {
            // The whole boolean array is stored under a single attribute; the meaning of each
            // index is set by the caller.
            LorvivelApiClient.setUserAttribute(context, "remindersPillPeriodOvulation", enabled);
        } catch (InvalidUserAttributeException e) {
            e.printStackTrace();
        }
    }

    public boolean isMissingDataForEvent(String event) {
        return false;
    }

    public void addMissingDataForEvent(String event, PickerCallback listener) {
    }
}
