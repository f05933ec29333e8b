package com.lorvivel.standalonesdk.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorvivel.android.authentication.BaseAuthenticateCallBack;
import com.lorvivel.android.authentication.PushRequestJobService;
import com.lorvivel.android.database.CapabilitiesTableHandler;
import com.lorvivel.android.database.EventSubscribersTableHandler;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.service.ScanVisibleAccessPointIntentService;
import com.lorvivel.android.service.SyncRawDataService;
import com.lorvivel.android.service.SyncSecondaryCollectionsIntentService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.ForegroundDetector;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.core.attributes.InvalidUserAttributeException;
import com.lorvivel.core.attributes.UserAttribute;
import com.lorvivel.core.attributes.BooleanArrayAttribute;
import com.lorvivel.core.attributes.BooleanAttribute;
import com.lorvivel.core.attributes.DateArrayAttribute;
import com.lorvivel.core.attributes.DateAttribute;
import com.lorvivel.core.attributes.FloatArrayAttribute;
import com.lorvivel.core.attributes.FloatAttribute;
import com.lorvivel.core.attributes.IntegerArrayAttribute;
import com.lorvivel.core.attributes.IntegerAttribute;
import com.lorvivel.core.attributes.StringArrayAttribute;
import com.lorvivel.core.attributes.StringAttribute;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.data.PickerCallback;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.SubscriptionMethod;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SimulateEventCallBack;
import com.lorvivel.sdk.util.ExternalIDValidator;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.sdk.util.Utils;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.standalonesdk.util.Builder;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.internal.GetSubscriptionsRequestExecutor;
import com.lorvivel.internal.UserDetailsResponseListener;
import com.lorvivel.internal.CommandScheduler;
import com.lorvivel.internal.BearerUsersRequest;
import com.lorvivel.internal.FeedbackRequest;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.AcceptAllRequestFilter;
import com.lorvivel.internal.InstanceHolder;
import com.lorvivel.internal.RequestManager;
import com.lorvivel.internal.AuthenticateManager;
import com.lorvivel.internal.SdkConfig;
import com.lorvivel.internal.PushRequestCallback;
import com.lorvivel.internal.CredentialStore;
import com.lorvivel.internal.ServerUrlProvider;
import com.lorvivel.internal.RegistrationRequest;
import com.lorvivel.internal.EnvironmentRouter;
import com.lorvivel.internal.NativeLibLoader;
import com.lorvivel.internal.SilentPushRequest;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.RouteListener;
import com.lorvivel.internal.RequestBuilder;
import com.lorvivel.internal.DailySummaryRequest;
import com.lorvivel.internal.RequestConfig;
import com.lorvivel.internal.PostEventCommand;
import com.lorvivel.internal.SituationsRequest;
import com.lorvivel.internal.DeviceSetupTask;
import com.lorvivel.internal.TimestampedFlag;
import com.lorvivel.internal.DateUtils;
import com.lorvivel.internal.GcmRegistration;
import com.lorvivel.internal.ResultCallback;
import com.lorvivel.internal.SimpleResponse;
import com.lorvivel.internal.SleepProfileRequest;
import com.lorvivel.internal.AccessTokenBroadcaster;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.ResponseListener;
import com.lorvivel.internal.NetworkRequestWrapper;
import com.lorvivel.internal.LorvivelUserAttributesWrapper;
import com.lorvivel.internal.RequestQueueFactory;
import com.lorvivel.internal.AccessTokenRequest;
import com.lorvivel.internal.UncaughtExceptionLogger;
import com.lorvivel.internal.RevokePermissionsCallback;
import com.lorvivel.internal.BackgroundExecutor;
import com.lorvivel.internal.AppContextHolder;
import com.lorvivel.internal.RevokePermissionsRequestExecutor;
import com.lorvivel.internal.DailySummaryResponseHandler;
import com.lorvivel.internal.GetDailySummaryRequestExecutor;
import com.lorvivel.internal.Stub;
import com.lorvivel.internal.SituationRequestCallback;
import com.lorvivel.internal.NodeInfo;
import com.lorvivel.internal.GetSituationRequestExecutor;
import com.lorvivel.internal.SleepProfileResponseHandler;
import com.lorvivel.internal.SubscriptionRequestExecutor;
import com.lorvivel.internal.SleepProfileSync;
import com.lorvivel.internal.UserBearerRequest;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The client is a process-wide singleton obtained through getClient. Nearly every public call
 * first checks for a logged-in user and otherwise reports 24 (7 in the deprecated webhook
 * overload), or returns null or false.
 */
public class LorvivelApiClient extends com.lorvivel.sdk.service.LorvivelApiClient {

    private ForegroundDetector mFgWatchdog;

    @Deprecated
    public LorvivelApiClient(final Builder builder) {
        super(builder);
        init();
    }

    private LorvivelApiClient(Context context) {
        mContext = context.getApplicationContext();
        init();
    }


    // ensures that the location permission is defined in the manifest,
    // in case it is defined other settings of the SDK can be used.
    private boolean checkLocationPermission() {

        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            for (String perm : permissions) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(perm)) {
                    return true;
                }
            }
            return false;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Wraps the caller's callbacks in a binder stub and moves each result to the main looper.
     */
    private com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks.Stub
    createGetSubscriptionsCallbackStub(final com.lorvivel.sdk.service.GetSubscriptionsCallbacks callbacks) {
        com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks.Stub getSubscriptionsStub =
                new com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks.Stub() {

            @Override
            public void onFailure(final Bundle data, final int errorCode) throws RemoteException {

                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onFailure(data, errorCode);
                    }
                };

                mainHandler.post(myRunnable);
            }

            @Override
            public void onSuccess(final List<com.lorvivel.sdk.object.AppSubscription> subscriptions) throws RemoteException {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onSuccess(subscriptions);
                    }
                };

                mainHandler.post(myRunnable);
            }
        };

        return getSubscriptionsStub;
    }

    /**
     * Like the subscriptions stub, but a null callbacks object is allowed: results are then
     * dropped without error.
     */
    private com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub
    createRequestCallbackStub(final com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub authStub =
                new com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub(){

            @Override
            public void onFailure(final String eventName, final Bundle data, final int errorCode) throws RemoteException {
                if (callbacks != null) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onFailure(eventName, data, errorCode);
                        }
                    };

                    mainHandler.post(myRunnable);
                }
            }

            @Override
            public void onSuccess(final String eventName, final Bundle data, final String description) throws RemoteException {
                if (callbacks != null) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onSuccess(eventName, data, description);
                        }
                    };

                    mainHandler.post(myRunnable);
                }
            }
        };

        return authStub;
    }

    private static LorvivelApiClient sInstance;

    /**
     * Synchronized so that concurrent first calls create only one instance. Each call rebinds the
     * application context and overwrites the appUid and secret, so the last caller's credentials
     * win.
     */
    public static synchronized LorvivelApiClient getClient(final Context context, final String appUid, final String appSecret) {

        final Context appContext = context.getApplicationContext();
        if (sInstance == null) {
            sInstance = new LorvivelApiClient(appContext);
        }

        sInstance.mContext = appContext;
        // setAppUid ignores an empty appUid, but the CredentialStore write below stores it anyway.
        sInstance.setAppUid(appUid);
        sInstance.setAppSecret(appSecret);

        // store the credentials
        CredentialStore store = new CredentialStore();
        store.setCredential(appContext, appUid, 2);
        store.setCredential(appContext, appSecret, 3);

        return sInstance;
    }

    /**
     * Returns the most accurate last fix among enabled providers, where a smaller accuracy radius
     * wins, e.g. 12 m beats 40 m. Returns null without the runtime permission or when no provider
     * has a fix.
     */
    private Location getLastKnownLocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    private AuthenticateManager mAuthManager;
    private boolean isAuthInProgress;

    /**
     * Runs once per constructed instance. It records whether fine location is declared, installs
     * crash logging only when the Lorvivel package is absent, restarts data collection for a user who
     * is already logged in, and binds the auth manager.
     */
    private void init() {

        boolean bPresent = checkLocationPermission();
        SecurePreferences.getInstance(getContext()).prefs
                .edit().putBoolean("location_permission_defined", bPresent)
                .apply();

        boolean isLorvivelInstalled = Utils.isPackageInstalled(SDKUtils.getLorvivelPackage(), getContext());
        if (! isLorvivelInstalled) {
            InstanceHolder.getInstance();
            Stub crashReporter = new Stub();
            Context labelContext = getContext();
            if (labelContext != null) {
                try {
                    labelContext.getApplicationInfo().loadLabel(labelContext.getPackageManager()).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppContextHolder holder = AppContextHolder.getInstance();
            Context handlerContext = getContext();
            holder.batchManager = crashReporter;
            // chain the crash logger in front of the current default handler
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The new handler wraps the current default handler, so crash handlers set before this
            // one are passed to the logger instead of being replaced.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger(holder, handlerContext, defaultHandler));
        }

        // After an app or device restart a logged-in user needs data collection started again,
        // since nothing else starts it here.
        if (mContext != null && SecurePreferences.getInstance(mContext).isLoggedIn()) {
            // when the sdk starts again (after restart of app/device) restart data collection
            AppContextHolder.getInstance().restartDataCollection(mContext.getApplicationContext());
        }

        mAuthManager = AuthenticateManager.getInstance(getContext());
        try {
            mFgWatchdog = ForegroundDetector.getInstance(getContext());
        } catch (IllegalStateException e) {
            Logger.logException(getContext(), Logger.Level.ERROR,
                    Logger.Category.ENGAGEMENT, "LorvivelApiClient", "init()", e);
        }
    }

    /**
     * Returns the name from a fixed frame of the current stack. It falls back to an empty name if
     * the lookup throws.
     */
    private String getMethodName() {
        String methodName = "";
        try {
            methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return methodName;
    }



    /**
     * Returns the version of SDK, includes build number in that
     *
     * @return  SDK version with build number
     */
    public String getSdkVersion() {
        InstanceHolder.getInstance();
        // A fixed version string, so it must change with each release.
        return "5.6.28";
    }

    /**
     *
     *
     * @return true if anonymous authentication is in process
     */
    public boolean isAuthInProgress()
    {
        return isAuthInProgress;
    }
    /**
     * Checks the device features and the SDK level
     *
     * @return true if this Android device can be activated by Lorvivel
     */
    public boolean isDeviceSupported() {
        // Uses the same device check as authenticate, but without reporting an error code.
        boolean isSupported = validateDevice(mContext.getApplicationContext());

        if (isSupported) {
            isSupported = isValidSDKLevel();
        }

        return isSupported;
    }

    /**
     *
     * Start the anonymous authentication process
     *
     * @param authRequest instance of {@link AnonymousAuthenticationRequest}
     * @param callback instance of {@link AnonymousAuthenticateCallBack}
     *
     * @return true if the authentication process start successfully.
     */
    public boolean authenticate(final AnonymousAuthenticationRequest authRequest, final AnonymousAuthenticateCallBack callback) {

        final String externalID = authRequest.getExternalId();
        if (!validateAuthentication(callback, externalID)) {
            return false;
        }

        // commit() writes the flag synchronously, so it is stored before the background thread
        // below starts.
        SecurePreferences.getInstance(getContext().getApplicationContext()).prefs.edit().putBoolean("INIT_NATIVE_LIBS", true).commit();

        final String pushToken = authRequest.getInstanceIdToken();
        // An empty push token fails with 15 before any credential is stored or any thread is
        // started.
        if (TextUtils.isEmpty(pushToken)) {
            isAuthInProgress = false;
            callback.onFailure(15);
            return false;
        }

        // continue to the authentication process
        new CredentialStore().setCredential(mContext, pushToken, 1);

        // init native lib and db in a background thread because it takes time, then
        // resolve the server route (if needed) before sending the authentication
        new Thread(new Runnable() {
            // Work runs on a plain background thread: load the SQLite library, open the database
            // through the provider, then resolve the server route before registering. Each step
            // needs the one before it, and every callback from here arrives off the main thread.
            @Override
            public void run() {

                NativeLibLoader.loadSqliteLibrary(LorvivelApiClient.this.getContext());
                Context appContext = LorvivelApiClient.this.getContext();
                Uri uri = DatabaseHelper.buildAuthorityUri(appContext);
                ContentResolver cr = appContext.getContentResolver();
                Bundle dbResult = cr.call(uri, "INIT_DB", null, null);
                if (dbResult != null) {
                    dbResult.getBoolean("INIT_DB", false);
                }

                // reload the saved route configuration
                ServerUrlProvider.config = null;
                Context context = LorvivelApiClient.this.getContext();
                if (ServerUrlProvider.config == null) {
                    ServerUrlProvider.config = EnvironmentRouter.loadSavedRoute(context);
                }

                // if enabled, authenticate only after the route was received
                if (ServerUrlProvider.config.enabled) {

                    EnvironmentRouter mRouter = new EnvironmentRouter(LorvivelApiClient.this.getContext());
                    final String appUid = LorvivelApiClient.this.getAppUid();
                    RouteListener listener = new RouteListener() {

                        @Override
                        public void onRouteFailed(int errorCode, String errorMessage) {
                            isAuthInProgress = false;
                            callback.onFailure(29);
                        }

                        @Override
                        public void onRouteReceived(SdkConfig sdkConfig) {
                            processAuth(authRequest, pushToken, callback, externalID);
                        }
                    };

                    // get the environment type for saved request
                    LorvivelEnvironmentType envType = EnvironmentRouter.loadSavedRoute(mRouter.context).environmentType;

                    String uriStr = EnvironmentRouter.loadDiscoveryUrl(mRouter.context, envType) + "?uid=" + appUid;

                    mRouter.routeListener = listener;

                    RequestBuilder rb = new RequestBuilder();
                    rb.url = uriStr;
                    rb.method = Request.Method.GET;
                    rb.errorListener = mRouter.errorListener;
                    rb.successListener = mRouter.responseListener;
                    // These guards match those of the generic request builder. With a "?uid=" part
                    // and method 0 set just above, neither of them throws here.
                    if (TextUtils.isEmpty(uriStr)) {
                        throw new IllegalArgumentException("Missing url");
                    }

                    if (rb.method == -1) {
                        throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
                    }

                    NetworkRequestWrapper.enqueue(mRouter.context, rb);

                } else {
                    processAuth(authRequest, pushToken, callback, externalID);
                }
            }
        }).start();

        return true;
    }


    /**
     * The registration the sign-in sends: the app's credentials, the push token, the device's ids
     * and time zone and the device's node description.
     */
    private RegistrationRequest registrationRequest(String pushToken) {

        String deviceId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        final String appUid = getAppUid();
        final String appSecret = getAppSecret();

        String timeZoneId = TimeZone.getDefault().getID();
        Context context = getContext();

        // start of node info
        NodeInfo nodeInfo = new NodeInfo();

        String mac = DeviceUtils.getWifiMacAddress(context);
        nodeInfo.mac = mac;
        nodeInfo.nodeType = context.getString(R.string.lorvivel_sdk_node_type_android);
        String locationName = "device";
        nodeInfo.locationName = locationName;
        String manufacturer = context.getString(R.string.lorvivel_sdk_vendor_phone);
        nodeInfo.manufacturerName = manufacturer;
        nodeInfo.bluetoothVersion = 5;
        nodeInfo.gpsVersion = 2;
        String deviceName = Build.MODEL;
        nodeInfo.name = deviceName;
        String wifiMacAddress = DeviceUtils.getWifiMacAddress(context);
        nodeInfo.wifiMacAddress = wifiMacAddress;
        // first non-loopback IPv4 address
        String currentIPAddress = "";
        // Keeps the first non-loopback IPv4 address and skips IPv6. If no address is found, or
        // enumeration throws, the field stays blank.
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            search:
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (isIPv4) {
                            currentIPAddress = sAddr;
                            // The labelled break leaves both loops at the first match, so later
                            // interfaces are never looked at.
                            break search;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        nodeInfo.ip = currentIPAddress;
        // end of node info

        return new RegistrationRequest(timeZoneId, appUid, appSecret, pushToken, deviceId, deviceId, nodeInfo);
    }

    /**
     * Sends the registration as a silent push request. On success it stores the lorvivel id and
     * starts push authentication. isAuthInProgress is cleared on both success and error.
     */
    private boolean processAuth(AnonymousAuthenticationRequest authRequest, final String pushToken, final AnonymousAuthenticateCallBack callBack, String externalID) {

        final String appUid = getAppUid();
        RegistrationRequest regRequest = registrationRequest(pushToken);
        regRequest.externalId = externalID;
        //handle User MetaData
        regRequest.userMetaData = authRequest.getUserMetaData();

        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResultError(String message, Object userData) {
                callBack.onFailure(16);
                Logger.log(LorvivelApiClient.this.getContext(), Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "LorvivelApiClient", "authenticate():anonymous", "FAILED: " + message);
                isAuthInProgress = false;
            }

            @Override
            public void onResultSuccess(BaseResponseData result, Object userData) {
                Logger.log(LorvivelApiClient.this.getContext(), Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "LorvivelApiClient", "authenticate():anonymous", "SUCCESS");
                SimpleResponse r = (SimpleResponse) result;
                String requestCode = r.value;
                String lorvivelId = r.label;
                // save on prefs
                SecurePreferences.getInstance(LorvivelApiClient.this.getContext()).setLorvivelId(lorvivelId);
                AnonymousAuthenticateData data = new AnonymousAuthenticateData(lorvivelId);
                // Start all the receiver and the services
                AppContextHolder.setReceiversEnabled(mContext, true);
                callBack.onSuccess(data);
                mAuthManager.authToken = appUid;
                mAuthManager.overrideToken = pushToken;

                // start the push authentication
                AuthenticateManager authManager = mAuthManager;
                Context clientContext = LorvivelApiClient.this.getContext();
                Context appContext = clientContext.getApplicationContext();
                Logger.log(appContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                        "AuthenticateManager", "startPushAuthentication()", "");
                // A pending access token request is stopped before the state goes back to
                // NotAuthenticated, so the old request cannot act on the new push flow.
                if (authManager.state.equals(AuthenticationState.AccessTokenRequested)) {
                    authManager.cancelPushRequest(appContext);
                }
                // The new request code and a retry count of zero start the push flow from scratch.
                // The first request time is stored so later code can measure from it.
                authManager.requestCode = requestCode;
                authManager.requestAttempts = 0;
                long time = LorvivelTimeStampUtil.getInstance().getTime(clientContext);
                authManager.prefs.prefs.edit().putLong("KEY_FIRST_PUSH_REQUEST_AT", time).apply();
                authManager.onStateChanged(AuthenticationState.NotAuthenticated);
                IntentFilter filter = new IntentFilter("com.lorvivel.android.ACTION_COMPLETE_SYNC_CALLED");
                // This receiver is registered on the application context each time registration
                // succeeds, not exported (Android 13 and later need the flag), and unregistered
                // through registeredContext when the sign-in completes or expires.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(authManager.syncCompleteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(authManager.syncCompleteReceiver, filter);
                }
                authManager.registeredContext = appContext;

                // schedule the push request job
                Context jobContext = appContext.getApplicationContext();
                authManager.jobScheduler = (JobScheduler) jobContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // The job uses a fixed id, and scheduling with an id that already exists replaces
                // the earlier job rather than adding a second one.
                JobInfo.Builder builder = new JobInfo.Builder(802160651,
                        new ComponentName(jobContext, PushRequestJobService.class));
                PersistableBundle extras = new PersistableBundle();
                extras.putString("REQUEST_TAG", "pushRequestTag");
                extras.putString("REQUEST_CODE", authManager.requestCode);
                builder.setExtras(extras);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // 180000 ms is 3 minutes. The job waits at least that long. Under exponential
                // backoff its retries start at 3 minutes and grow each time, e.g. 3, 6, 12
                // minutes.
                builder.setMinimumLatency(180000L);
                builder.setBackoffCriteria(180000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
                authManager.jobScheduler.schedule(builder.build());
                Logger.log(jobContext, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
                        "AuthenticateManager", "schedulePushRequestJob()", null);
                // One push request is also sent at once. The scheduled job is a delayed follow-up
                // to it, not a replacement.
                authManager.sendPushRequest(appContext, authManager.requestCode,
                        new PushRequestCallback(authManager, appContext));
                // Cleared only after the job is scheduled and the push request is sent, so a
                // second authenticate call during this work is still refused with 19.
                isAuthInProgress = false;
            }
        };

        SilentPushRequest silentPushRequest = new SilentPushRequest(
                new RequestConfig(getContext(),
                        ServerUrlProvider.getApiBaseUrl(getContext()),
                        Request.Method.POST,
                        null,
                        listener
                ),
                regRequest);
        silentPushRequest.execute();

        return true;
    }

    /**
     * The checks run in a fixed order, and the first failure is the only one reported. A null
     * callback fails quietly. isAuthInProgress is set only after every check passes, so a failed
     * check never leaves it set.
     */
    private boolean validateAuthentication(BaseAuthenticateCallBack callback, String externalID) {
        if (callback == null) {
            return false;
        }

        // 'device' validation
        if (!validateDevice(mContext.getApplicationContext())) {
            callback.onFailure(26);
            return false;
        }

        if (!isValidSDKLevel()) {
            callback.onFailure(32);
            return false;
        }

        // 'app uid' field valid check
        if (TextUtils.isEmpty(getAppUid())) {
            callback.onFailure(36);
            return false;
        }

        // if the user already has a token, the authentication was done before
        if (!TextUtils.isEmpty(SecurePreferences.getInstance(getContext()).getUserAuthToken(getAppUid()))) {
            mAuthManager.onStateChanged(AuthenticationState.Authenticated);
            callback.onFailure(37);
            return false;
        }

        // validate external ID also, if set its value is in the proper format
        ExternalIDValidator sdkIDValidator = new ExternalIDValidator();
        boolean bValidID = sdkIDValidator.isValid(externalID);
        // An external id is optional. Only a non-empty id that the validator rejects fails, with
        // 27.
        if (!TextUtils.isEmpty(externalID) && !bValidID) {
            SDKUtils.errorCodeToString(27);
            callback.onFailure(27);
            return false;
        }

        // 'in progress' check
        if (isAuthInProgress) {
            callback.onFailure(19);
            return false;
        }

        // This check-then-set is not synchronized, so only callers on a single thread are reliably
        // kept out.
        isAuthInProgress = true;
        return true;
    }

    /**
     * Emulators pass without any feature check. A real device needs both the Bluetooth and the
     * location system features.
     */
    private static boolean validateDevice(Context context) {

        if (isEmulator()) {
            return true;
        }

        PackageManager pm = context.getPackageManager();
        boolean isBluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        boolean hasGPS = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        // The non-short-circuit & evaluates both flags, and the result is true only when both are
        // present.
        return isBluetooth & hasGPS;
    }

    /**
     * A token refresh starts only when no KRTEA entry exists, an appUid is stored, the user is
     * logged in, and no refresh is already running.
     */
    private void updateTokenIfNeeded(Context context) {

        // if there is no token but there is an app id, a refresh token request can be initiated
        SecurePreferences securePreferences = SecurePreferences.getInstance(context);
        if (!securePreferences.prefs.contains("KRTEA")) {
            if (!TextUtils.isEmpty(securePreferences.getAppUid())) {
                boolean isLoggedIn = SecurePreferences.getInstance(context).isLoggedIn();
                if (isLoggedIn) {
                    AccessTokenBroadcaster rQueue = RequestQueueFactory.createRequestQueue(context.getApplicationContext());
                    if (!rQueue.tokenManager.isUpgradeScheduled()) {
                        rQueue.tokenManager.scheduleUpgrade();
                    }
                }
            }
        }
    } // end of updateTokenIfNeeded


    /**
     * Chooses WEBHOOK when a URL is given and PUSH otherwise, e.g. a null URL gives PUSH.
     */
    private void subscribeAux(final String eventName,
                              final String description, final com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks, final String webHookURL, final boolean isSubscription) {

        subscribeAux(eventName, description, callbacks, webHookURL,
                (!TextUtils.isEmpty(webHookURL) ? SubscriptionMethod.WEBHOOK : SubscriptionMethod.PUSH), isSubscription);
    }


    /**
     * Runs on the background executor. Every outcome except the logged-out one reaches the
     * callbacks on the main thread. The logged-out failure is reported directly on the background
     * thread.
     */
    private void subscribeAux(final String eventName,
                              final String description,
                              final com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks,
                              final String webhookUrl,
                              final SubscriptionMethod subscriptionMethod,
                              final boolean isSubscription) {

        BackgroundExecutor.getInstance().runInBackground(mContext
                , "subscribeAux", new Runnable() {
            @Override
            public void run() {
                if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
                    callbacks.onFailure(eventName, new Bundle(), 24);

                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {

                        }
                    };
                    mainHandler.post(myRunnable);
                    return;
                }

                // Duplicates are checked only when subscribing. A description that matches a
                // stored subscription id for this event and app fails with 40 and sends nothing.
                if (isSubscription) {


                    // check that the user doesn't send the same description again
                    ArrayList<String> nt = EventSubscribersTableHandler.getInstance().
                            getSubscriptionIds(mContext, eventName, getAppUid());
                    if (nt.size() > 0) {
                        for (String desc : nt) {
                            if (desc.equals(description)) {
                                // this subscription already exists
                                if (callbacks != null) {
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {

                                            callbacks.onFailure(eventName, new Bundle(), 40);
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                                return;
                            }
                        }
                    }
                }

                // user is logged in, check now if the event name is black listed
                boolean skipName = SecurePreferences.getInstance(mContext).prefs
                        .getBoolean("KEY_SUBSCRIPTION_BLACK_LIST_" + eventName, false);
                if (skipName) {
                    // this event name is in black list, so skip it, just return not allowed to user
                    if (callbacks != null) {

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // return that this name is not allowed
                                callbacks.onFailure(eventName, new Bundle(), 11);
                            }
                        };

                        mainHandler.post(myRunnable);
                    }
                } else {

                    // check url in web hook method
                    if (TextUtils.isEmpty(webhookUrl) &&
                            (SubscriptionMethod.ALL.equals(subscriptionMethod) ||
                                    SubscriptionMethod.WEBHOOK.equals(subscriptionMethod))) {
                        final Bundle data = new Bundle();
                        data.putString("result", "Invalid method - " + subscriptionMethod.name() + ", webhookId not defined");
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (callbacks != null) {
                                    callbacks.onFailure(eventName, data, 18);
                                }
                            }
                        };

                        mainHandler.post(myRunnable);
                        return;
                    }

                    // this name is NOT in black list, creating the request
                    SubscriptionRequest r = null;

                    // The description is the request identifier, and the event name is used in its
                    // place when the description is empty. The action chooses between register and
                    // unregister.
                    SubscriptionRequest.Builder infoBuilder = new SubscriptionRequest.Builder(
                            TextUtils.isEmpty(description) ? eventName : description,
                            eventName,
                            isSubscription ? "com.lorvivel.android.ACTION_REGISTER_EVENT" : "com.lorvivel.android.ACTION_UNREGISTER_EVENT",
                            "Sample usage description for " + eventName,
                            subscriptionMethod,
                            webhookUrl,
                            getAppUid());

                    r = infoBuilder.build();

                    try {
                        InstanceHolder.getInstance();
                        new SubscriptionRequestExecutor(LorvivelApiClient.this.getContext())
                                .sendSubscriptionRequest(r, createRequestCallbackStub(callbacks));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        if (callbacks != null) {

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    callbacks.onFailure(eventName, new Bundle(), 4);
                                }
                            };

                            mainHandler.post(myRunnable);
                        }
                    }
                }
            }
        });
    }

    /**
     * Enables or disables running Lorvivel as a foreground service
     * @param bAsForeground true to run as foreground
     */
    public void startLorvivelForeground(final boolean bAsForeground) {

        // Applied at once only for a logged-in user. It is always stored so it can be applied
        // later.
        if (SecurePreferences.getInstance(mContext).isLoggedIn()) {
            // in case that the user already logged in, call this method immediately
            DeviceUtils.setForegroundEnabled(bAsForeground, mContext);
        }

        // persist data for later calls
        SecurePreferences.getInstance(getContext()).prefs
                .edit().putBoolean("lorvivel_as_foreground", bAsForeground)
                .apply();
    }

    /* ============================ MANAGE SUBSCRIPTIONS ============================ */
    /**
     * Pushes the event name you wish to receive from the API.
     *
     * @param eventName    name of the event that subscribing to.
     * @param description description
     * @deprecated Use {@link #subscribeToEvent(String, String, com.lorvivel.sdk.service.SubscriptionRequestCallbacks)}
     */
    @Deprecated
    public void subscribeToEvent(String eventName, String description, boolean isSubscription,
                                 com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        subscribeToEvent(eventName, description, callbacks);
    }

    /**
     * Pushes the event name you wish to receive from the API.
     *
     * @param eventName    name of the event that subscribing to.
     * @param description    description
     * @param callbacks call backs
     */
    @Deprecated
    public void subscribeToEvent(String eventName,
                                 String description,
                                 com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        subscribeToEvent(eventName, description, SubscriptionMethod.PUSH,
                null, callbacks);
    }

    /**
     * Pushes the event name you wish to receive from the API.
     *
     * @param eventName          name of the event that subscribing to.
     * @param description        description
     * @param subscriptionMethod method according to values in the enum
     * @param callbacks          call backs
     */
    public void subscribeToEvent(String eventName,
                                 String description,
                                 SubscriptionMethod subscriptionMethod,
                                 com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {

        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            final Bundle data = new Bundle();
            data.putString("result", ("User isn't logged in, " + getMethodName() + " can't be initiated."));
            callbacks.onFailure(eventName, data, 24);
            getMethodName();
            return;
        }

        subscribeAux(eventName, description, callbacks, null, subscriptionMethod, true);
    }

    /**
     * Removing a specific subscription according to a description identifier
     *
     * @param eventName          name of the event that subscribing to.
     * @param description    description
     * @param callbacks      call backs
     * @deprecated Use {@link #removeSubscription(String, String, com.lorvivel.sdk.service.SubscriptionRequestCallbacks)}
     */
    @Deprecated
    public void removeSubscription(String eventName, String description, boolean isSubscription,
                                   com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        removeSubscription(eventName, description, callbacks);
    }

    /**
     * Removing a specific subscription according to a description identifier
     *
     * @param eventName          name of the event that subscribing to.
     * @param description    description
     * @param callbacks      call backs
     */
    public void removeSubscription(String eventName,
                                   String description,
                                   com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {

        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            getMethodName();
            callbacks.onFailure(eventName, new Bundle(), 24);
            return;
        }

        // With a null URL the method becomes PUSH.
        subscribeAux(eventName, description, callbacks, null, false);
    }

    /**
     * Remove Subscription
     *
     * @param eventName        name of the event that subscribing to.
     * @param description  description
     * @param callbacks    callbacks
     * @deprecated Use {@link #removeSubscription(String, String, com.lorvivel.sdk.service.SubscriptionRequestCallbacks)}
     */
    @Deprecated
    public void removeSubscription(String eventName, String description, SubscriptionMethod subscriptionMethod,
                                   com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {

        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            callbacks.onFailure(eventName, new Bundle(), 24);
            getMethodName();
            return;
        }

        subscribeAux(eventName, description, callbacks, null, subscriptionMethod, false);
    }

    /**
     * Subscribing to a specific event and setting the WebHook URL that events will posted to.
     * Important - WebHook needs a free text description to be sent.
     *
     * @param eventName      name of the event that subscribing to.
     * @param description description for WebHook
     * @param WebHookURL     URL to post events
     * @param callbacks      Callbacks
     */
    public void subscribeToEvent(String eventName,
                                 String description,
                                 String WebHookURL,
                                 com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {

        // if the subscription in this method so we are using the webhook url
        subscribeToEvent(eventName, description, SubscriptionMethod.WEBHOOK, WebHookURL, callbacks);
    }

    /**
     * Pushes the event name you wish to receive from the API.
     *
     * @param eventName          name of the event that subscribing to.
     * @param description        description
     * @param subscriptionMethod method according to values in the enum
     * @param WebHookURL         URL to post events
     * @deprecated Use {@link #subscribeToEvent(String, String, SubscriptionMethod, com.lorvivel.sdk.service.SubscriptionRequestCallbacks)}, or
     * {@link #subscribeToEvent(String, String, String, com.lorvivel.sdk.service.SubscriptionRequestCallbacks)}
     */
    @Deprecated
    public void subscribeToEvent(String eventName, String description,
                                 SubscriptionMethod subscriptionMethod,
                                 String WebHookURL,
                                 com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {

        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            final Bundle data = new Bundle();
            data.putString("result", ("User isn't logged in, " + getMethodName() + " can't be initiated."));
            callbacks.onFailure(eventName, data, 7);
            getMethodName();
            return;
        }

        subscribeAux(eventName, description, callbacks, WebHookURL, subscriptionMethod, true);
    }

    /**
     * Method getSubscriptions
     *
     * @param resultListener result listener
     */
    public void getSubscriptions(final GetSubscriptionsCallbacks resultListener) {

        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            getMethodName();
            resultListener.onFailure(new Bundle(), 24);
            return;
        }

        // Any exception while starting the request is reported as 4, posted to the main thread.
        try {
            InstanceHolder.getInstance();
            getMethodName();
            new GetSubscriptionsRequestExecutor(getContext()).execute(
                    createGetSubscriptionsCallbackStub(resultListener), getAppUid());
        } catch (Exception e) {
            e.printStackTrace();
            if (resultListener != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        resultListener.onFailure(new Bundle(), 4);
                    }
                };

                mainHandler.post(myRunnable);
            }
        }
    }

    /* ============================ MANAGE PICKERS ============================ */

    private void setBroadcastForPicker(final PickerCallback listener) {

        // The receiver is one-shot and unregisters after the first picker result. A missing result
        // extra counts as true.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                listener.onResult(intent.getBooleanExtra("com.lorvivel.android.SDK_PICKER_RESULT", true));
                context.unregisterReceiver(this);
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.lorvivel.android.ACTION_PICKERS");
        // The SDK's own broadcast: not exported (Android 13 and later need the flag).
        ContextCompat.registerReceiver(mContext, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /* ============================ MANAGE USER AUTHORIZED PERMISSIONS ============================ */

    /**
     * This method returns the current access token that the user is authorized to use
     *
     * @return current access toke or NULL if the user did not do authorization yet.
     */
    public String getUserAccessToken() {

        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            getMethodName();
            return null;
        }

        // user already init
        if (!TextUtils.isEmpty(getAppUid())) {
            return SecurePreferences.getInstance(mContext).getUserAuthToken(getAppUid());
        }

        return null;
    }

    /**
     * Register access token listener, this callback will return an authenticated token when the user
     * was authorized to use; It is recommended to call this on activity's onResume().
     *
     * @param context  application context
     * @param receiver instance that extends AccessTokenReceiver
     */
    public void setAccessTokenReceiver(final Context context, final Class<?> receiver) {

        SecurePreferences preferences = SecurePreferences.getInstance(context);
        String receiverName = context.getPackageName() + "@" + receiver.getName();
        String encryptedReceiver = preferences.cipher.encrypt(receiverName);
        preferences.prefs.edit().putString("KATR", encryptedReceiver).apply();
    }

    /*
    *   Resource API
    * */



    /**
     * Revoke user permissions
     */
    public void forgetMe(Handler.Callback listener) {
        forgetMe(null, false, listener);
    }

    /**
     * Revoke user permissions
     *
     * @param activity this parameter is need only if confirmation flag set, can be null if not need to confirm
     * @param confirm  if set, a pop up will be shown saying "are you sure?"
     *
     * @param listener listener to be notified on logout completion (arg1 is 1 if logged out, 0 otherwise)
     */
    public void forgetMe(Activity activity, boolean confirm, final Handler.Callback listener) {
        // A logged-out user gets arg1 = 0 at once, on the caller's thread.
        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            getMethodName();
            // cant do logout is not logged in...
            if (listener != null) {
                Message message = new Message();
                message.arg1 = 0;
                listener.handleMessage(message);
            }
            return;
        }

        // Asking for confirmation without an activity returns without calling the listener.
        if (confirm && activity == null) {
            // cannot confirm without activity...
            return;
        }

        InstanceHolder.getInstance();
        getMethodName();
        // Without confirmation the revoke runs straight away. Only the dialog path below also
        // stops CommandService and moves the auth state back to NotAuthenticated.
        if (!confirm) {
            revokePermissions(listener);
            try {
                Class.forName("com.placer.core.Placer");
            } catch (ClassNotFoundException e) {
                // the Placer library is optional
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(mContext.getString(R.string.lorvivel_sdk_forget_me_title));
        builder.setMessage(mContext.getString(R.string.lorvivel_sdk_forget_me_text));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InstanceHolder.getInstance();
                revokePermissions(listener);
                Intent intent = new Intent(mContext, CommandService.class);
                mContext.stopService(intent);
                if (mAuthManager != null) {
                    mAuthManager.onStateChanged(AuthenticationState.NotAuthenticated);
                }
                try {
                    Class.forName("com.placer.client.Placer");
                } catch (ClassNotFoundException e) {
                    // the Placer library is optional
                }
            }
        });
        // cancel() fires the cancel listener, so pressing "no" also gives the listener arg1 = 0.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    Message message = new Message();
                    message.arg1 = 0;
                    listener.handleMessage(message);
                }
            }
        });
        builder.create().show();
    }

    /**
     * This method calls Lorvivel's backend to get Lorvivel user details
     *
     * @param callbacks call backs for getting the web server response
     */
    public void getUserDetails(final UserDetailsCallbacks callbacks) {
        // Checks run in order: logged in (24), network available (3), access token present (41).
        // The request is built only after all three pass.
        if(!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            getMethodName();
            callbacks.onFailure(new Bundle(), 24);
            return;
        }
        InstanceHolder.getInstance();
        getMethodName();
        BearerUsersRequest executor = new BearerUsersRequest(getContext());
        String appUid = getAppUid();
        if (!DeviceUtils.isNetworkAvailable(executor.context)) {
            callbacks.onFailure(new Bundle(), 3);
        } else if (!executor.isAllowed()) {
            callbacks.onFailure(new Bundle(), 41);
        } else {
            Context executorContext = executor.context;
            executor.request = new UserBearerRequest(new RequestConfig(executorContext, appUid,
                    ServerUrlProvider.getApiBaseUrl(executorContext), Request.Method.GET,
                    new UserDetailsResponseListener(executor, callbacks)));
            executor.execute();
        }
    }

    /**
     * Returns the daily summary of the given day
     *
     * @param timestamp time in the requested day
     * @param callbacks call backs for getting the web server response
     */
    public void getDailySummary(long timestamp, DailySummaryCallbacks callbacks) {
        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            callbacks.onFailure(new Bundle(), 24);
            getMethodName();
            return;
        }
        InstanceHolder.getInstance();
        getMethodName();
        GetDailySummaryRequestExecutor executor = new GetDailySummaryRequestExecutor(getContext());
        String appUid = getAppUid();
        if (!DeviceUtils.isNetworkAvailable(executor.context)) {
            callbacks.onFailure(new Bundle(), 3);
        } else if (!executor.isAllowed()) {
            callbacks.onFailure(new Bundle(), 41);
        } else {
            // A sync is requested before the summary, so data that has not been uploaded yet can
            // be part of it.
            DataCollectionUtils.syncWithServerIfNecessary(executor.context, true, SyncSource.ApiServices, null);
            Context executorContext = executor.context;
            // Only the calendar day of the timestamp is sent, formatted as yyyy-MM-dd.
            executor.request = new DailySummaryRequest(new RequestConfig(executorContext, appUid,
                    ServerUrlProvider.getApiBaseUrl(executorContext), Request.Method.GET,
                    new DailySummaryResponseHandler(executor, callbacks)),
                    DateUtils.formatTime(timestamp, "yyyy-MM-dd"));
            executor.execute();
        }
    }

    /**
     * Returns the sleep profile between the given times
     *
     * @param startTime start of the requested period
     * @param endTime   end of the requested period
     * @param callbacks call backs for getting the web server response
     */
    public void getSleepProfile(long startTime, long endTime, SleepProfileCallbacks callbacks) {
        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            callbacks.onFailure(new Bundle(), 24);
            getMethodName();
            return;
        }
        InstanceHolder.getInstance();
        getMethodName();
        SleepProfileSync executor = new SleepProfileSync(getContext());
        String appUid = getAppUid();
        if (!DeviceUtils.isNetworkAvailable(executor.context)) {
            callbacks.onFailure(new Bundle(), 3);
        } else if (!executor.isAllowed()) {
            callbacks.onFailure(new Bundle(), 41);
        } else {
            DataCollectionUtils.syncWithServerIfNecessary(executor.context, true, SyncSource.ApiServices, null);
            Context executorContext = executor.context;
            // The period is sent as two whole days, so times of day within them are dropped.
            executor.request = new SleepProfileRequest(new RequestConfig(executorContext, appUid,
                    ServerUrlProvider.getApiBaseUrl(executorContext), Request.Method.GET,
                    new SleepProfileResponseHandler(executor, callbacks)),
                    DateUtils.formatTime(startTime, "yyyy-MM-dd"),
                    DateUtils.formatTime(endTime, "yyyy-MM-dd"));
            executor.execute();
        }
    }

    /**
     * Returns the user situation at the given time
     *
     * @param callbacks call backs for getting the web server response
     * @param timestamp time in milliseconds, must be positive
     */
    public void getUserSituation(SituationCallbacks callbacks, long timestamp) {
        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            callbacks.onFailure(new Bundle(), 24);
            getMethodName();
            return;
        }
        // Zero or negative timestamps fail with 38 before the network or token checks.
        if (timestamp <= 0L) {
            callbacks.onFailure(new Bundle(), 38);
            return;
        }
        InstanceHolder.getInstance();
        getMethodName();
        GetSituationRequestExecutor executor = new GetSituationRequestExecutor(getContext());
        // The server takes seconds, e.g. 1500000000123 ms becomes 1500000000.
        TimestampedFlag situationTime = new TimestampedFlag(timestamp / 1000L, true);
        String appUid = getAppUid();
        if (!DeviceUtils.isNetworkAvailable(executor.context)) {
            callbacks.onFailure(new Bundle(), 3);
        } else if (!executor.isAllowed()) {
            callbacks.onFailure(new Bundle(), 41);
        } else {
            DataCollectionUtils.syncWithServerIfNecessary(executor.context, true, SyncSource.ApiServices, null);
            Context executorContext = executor.context;
            executor.request = new SituationsRequest(new RequestConfig(executorContext, appUid,
                    ServerUrlProvider.getApiBaseUrl(executorContext), Request.Method.GET,
                    new SituationRequestCallback(executor, callbacks)), situationTime);
            executor.execute();
        }
    }


    /**
     * Returns the list of Lorvivel's known capabilities
     *
     * @return list of user current supported capabilities
     */
    public ArrayList<Capability> getKnownCapabilities() {
        // Returns null for a logged-out user and a list otherwise, which may be empty. Callers
        // need to handle both.
        boolean isLoggedIn = SecurePreferences.getInstance(mContext).isLoggedIn();
        Cursor cursor = null;
        if(!isLoggedIn) {
            getMethodName();
            return null;
        }
        InstanceHolder.getInstance();
        getMethodName();
        CapabilitiesTableHandler.getInstance();
        ArrayList<Capability> capabilities = new ArrayList<>();
        if (TextUtils.isEmpty("capabilities")) {
            Logger.log(mContext, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                    "query()", "Params or table name cannot be empty, query is ignored");
        } else {
            Uri uri = DatabaseHelper.buildTableUri(mContext, "capabilities", null, null, null);
            try {
                cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            } catch (IllegalArgumentException e) {
                Logger.logException(mContext, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
            }
        }
        if (cursor != null) {
            // The cursor is always closed. An error while reading a row stops reading and returns
            // the rows collected so far.
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    capabilities.add(new Capability(cursor.getString(cursor.getColumnIndex("lorvivel_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("column_display_name")),
                            cursor.getString(cursor.getColumnIndex("column_description")),
                            cursor.getString(cursor.getColumnIndex("image_ur"))));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return capabilities;
    }

    /**
     * Call this synchronous method to set values to string user attributes
     * @param context application context
     * @param property attribute name
     * @param value attribute value
     */
    public static void setUserAttribute(Context context, String property, String value)
            throws InvalidUserAttributeException {
        UserAttribute<String> stringAttribute = new StringAttribute();
        stringAttribute.setProperty(property, value);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, stringAttribute);
    }

    /**
     * Call this synchronous method to set values to String array user attributes
     * @param context application context
     * @param property attribute name
     * @param values one or more attribute values as String array
     */
    public static void setUserAttribute(Context context, String property, String[] values)
            throws InvalidUserAttributeException {
        UserAttribute stringArrayAttribute = new StringArrayAttribute();
        stringArrayAttribute.setProperty(property, values);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, stringArrayAttribute);
    }

    /**
     * Call this synchronous method to set values to int user attributes
     * @param context application context
     * @param property attribute name
     * @param value attribute value
     */
    public static void setUserAttribute(Context context, String property, int value)
            throws InvalidUserAttributeException {
        UserAttribute<Integer> intAttribute = new IntegerAttribute();
        intAttribute.setProperty(property, value);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, intAttribute);
    }

    /**
     * Call this synchronous method to set values to int array user attributes
     * @param context application context
     * @param property attribute name
     * @param values one or more attribute values as int array
     */
    public static void setUserAttribute(Context context, String property, int[] values)
            throws InvalidUserAttributeException {
        UserAttribute intArrayAttribute = new IntegerArrayAttribute();
        intArrayAttribute.setProperty(property, values);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, intArrayAttribute);
    }

    /**
     * Call this synchronous method to set values to float user attributes
     * @param context application context
     * @param property attribute name
     * @param value attribute value
     */
    public static void setUserAttribute(Context context, String property, float value)
            throws InvalidUserAttributeException {
        UserAttribute<Float> floatAttribute = new FloatAttribute();
        floatAttribute.setProperty(property, value);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, floatAttribute);
    }

    /**
     * Call this synchronous method to set values to float array user attributes
     * @param context application context
     * @param property attribute name
     * @param values one or more attribute values as float array
     */
    public static void setUserAttribute(Context context, String property, float[] values)
            throws InvalidUserAttributeException {
        UserAttribute floatArrayAttribute = new FloatArrayAttribute();
        floatArrayAttribute.setProperty(property, values);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, floatArrayAttribute);
    }

    /**
     * Call this synchronous method to set values to boolean user attributes
     * @param context application context
     * @param property attribute name
     * @param value attribute value
     */
    public static void setUserAttribute(Context context, String property, boolean value)
            throws InvalidUserAttributeException {
        UserAttribute<Boolean> booleanAttribute = new BooleanAttribute();
        booleanAttribute.setProperty(property, value);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, booleanAttribute);
    }

    /**
     * Call this synchronous method to set values to boolean array user attributes
     * @param context application context
     * @param property attribute name
     * @param values one or more attribute values as boolean array
     */
    public static void setUserAttribute(Context context, String property, boolean[] values)
            throws InvalidUserAttributeException {
        UserAttribute booleanArrayAttribute = new BooleanArrayAttribute();
        booleanArrayAttribute.setProperty(property, values);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, booleanArrayAttribute);
    }

    /**
     * Call this synchronous method to set values to Date user attributes
     * @param context application context
     * @param property attribute name
     * @param value attribute value
     */
    public static void setUserAttribute(Context context, String property, Date value)
            throws InvalidUserAttributeException {
        UserAttribute<Date> dateAttribute = new DateAttribute();
        dateAttribute.setProperty(property, value);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, dateAttribute);
    }

    /**
     * Call this synchronous method to set values to date array user attributes
     * @param context application context
     * @param property attribute name
     * @param values one or more attribute values as date array
     */
    public static void setUserAttribute(Context context, String property, Date[] values)
            throws InvalidUserAttributeException {

        // Null or empty arrays are rejected up front. Each element must be non-null, because
        // getTime() is called on every one.
        if(values==null || values.length == 0) {
            throw new InvalidUserAttributeException("Value can't be null or empty, property: \"" + property + "\"");
        }
        String[] dateStringsArray = new String[values.length];
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        for(int i = 0 ; i < values.length ; i++) {
            simpleDateFormat.format(values[i].getTime());
            dateStringsArray[i] = values[i].toString();
        }
        UserAttribute dateArrayAttribute = new DateArrayAttribute();
        dateArrayAttribute.setProperty(property, values);
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(context, dateArrayAttribute);
    }

    /**
     * Sends feedback on event to the web sever with callbacks listener that indicates about request result
     *
     * @param eventName event name
     * @param isLiked   feed back if liked the event or not
     */
    public void sendFeedbackOnEvent(final String eventName, final boolean isLiked) {

        // Empty event names and logged-out users are ignored without any callback. The outcome is
        // only written to the log.
        if (TextUtils.isEmpty(eventName)) {
            getMethodName();
            return;
        }

        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            getMethodName();
            return;
        }

        InstanceHolder.getInstance();
        getMethodName();
        new FeedbackRequest(new RequestConfig(mContext, ServerUrlProvider.getApiBaseUrl(mContext), Request.Method.POST, null,
                new ResponseListener() {
                    @Override
                    public void onResultError(String message, Object userData) {
                        Logger.log(mContext, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK,
                                "LorvivelApiClient", "sendFeedbackOnEvent()", "FAILED: " + message);
                    }

                    @Override
                    public void onResultSuccess(BaseResponseData result, Object userData) {
                        Logger.log(mContext, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.CALLBACK,
                                "LorvivelApiClient", "sendFeedbackOnEvent()", "SUCCESS");
                    }
                }), eventName, isLiked).execute();
    }

    /**
     * Sends feedback on event to the web sever
     *
     * @param context   application context
     * @param eventName event name
     */
    public static void sendFeedbackOnEvent(final Context context, String eventName) {
        // Fails fast on a null context, before any preference or network access.
        if (context == null) {
            throw new NullPointerException();
        }

        if (TextUtils.isEmpty(eventName)) {
            return;
        }

        if (!SecurePreferences.getInstance(context).isLoggedIn()) {
            return;
        }

        new FeedbackRequest(new RequestConfig(context, ServerUrlProvider.getApiBaseUrl(context), Request.Method.POST, null,
                new ResponseListener() {
                    @Override
                    public void onResultError(String message, Object userData) {
                        Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK,
                                "LorvivelApiClient", "sendFeedbackOnEvent()", "FAILED: " + message);
                    }

                    @Override
                    public void onResultSuccess(BaseResponseData result, Object userData) {
                        Logger.log(context, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.CALLBACK,
                                "LorvivelApiClient", "sendFeedbackOnEvent()", "SUCCESS");
                    }
                }), eventName).execute();
    }

    /**
     * Simulate an event as if it was captured by the device using the current configurations.
     * This method is needed for getting callbacks from web server before calling it from SDK
     *
     * @param eventName the name of the event you wish to create (for example: driving)
     * @param callBack  call back (allows to implement methods: onSuccess or onFailure)
     */
    public void simulateAnEvent(String eventName, SimulateEventCallBack callBack) {
        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            getMethodName();
            callBack.onFailure(eventName, "User must be logged in before trying to simulate an event");
            return;
        }

        // Start and end are both read now and turned into seconds, so the simulated event spans
        // about zero seconds.
        long startTime = LorvivelTimeStampUtil.getInstance().getTime(mContext);
        long endTime = LorvivelTimeStampUtil.getInstance().getTime(mContext);

        PostEventCommand.post(mContext, startTime / 1000, endTime / 1000, eventName, new JSONObject(), true, null, null, callBack);
    }

    /**
     * Simulate an event as if it was captured by the device using the current configurations.
     * This method is needed for getting callbacks from web server before calling it from SDK
     *
     * @param eventName             the name of the event you wish to create (for example: driving)
     * @param detailsJsonAttributes the JSON attribute you wish to place inside the event
     * @param callBack              call back (allows to implement methods: onSuccess or onFailure)
     */
    public void simulateAnEvent(String eventName, JSONObject detailsJsonAttributes,
                                SimulateEventCallBack callBack) {

        if (!SecurePreferences.getInstance(mContext).isLoggedIn()) {
            getMethodName();
            callBack.onFailure(eventName, "User must be logged in before trying to simulate an event");
            return;
        }

        long startTime = LorvivelTimeStampUtil.getInstance().getTime(mContext);
        long endTime = LorvivelTimeStampUtil.getInstance().getTime(mContext);

        PostEventCommand.post(mContext, startTime / 1000, endTime / 1000, eventName, detailsJsonAttributes, true, null, null, callBack);
    }

    /* ============================ HELPER METHODS ( NON PUBLIC) ============================ */

    // check valid SDK level
    private static boolean isValidSDKLevel() {
        // Always returns true, so only the device features decide support and authentication.
        return true;
    }

    private static boolean isEmulator() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        return isGenymotionEmulator(manufacturer) || isDeviceEmulator(model);
    }

    /**
     * Counts as Genymotion when the manufacturer contains "Genymotion" or is exactly "unknown". A
     * null manufacturer is never treated as an emulator.
     */
    private static boolean isGenymotionEmulator(String manufacturer) {
        return manufacturer != null && (manufacturer.contains("Genymotion") || manufacturer.equals("unknown"));
    }

    /**
     * Recognises emulator model names: a prefix of "sdk", exactly "google_sdk", or names
     * containing "Emulator" or "Android SDK". A null model is not an emulator.
     */
    private static boolean isDeviceEmulator(String model) {
        return model != null && (model.startsWith("sdk")
                || "google_sdk".equals(model)
                || model.contains("Emulator")
                || model.contains("Android SDK"));

    }

    /**
     * Revokes the user and wipes local SDK state, then sends the revoke request. The listener gets
     * arg1 = 1 once that request completes, whatever its result.
     */
    private void revokePermissions(final Handler.Callback listener) {

        // The access token is read first because the preference reset below removes it, and the
        // revoke request at the end still needs it.
        final String accessToken = SecurePreferences.getInstance(getContext()).getAccessToken();

        AppContextHolder holder = AppContextHolder.getInstance();
        final Context context = getContext();

        // stop the foreground service if it runs
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        if (preferences.isAppInForeground()) {
            Intent foregroundIntent = new Intent(context, ForegroundService.class);
            foregroundIntent.setAction("com.lorvivel.START_FOREGROUND");
            foregroundIntent.putExtra("activate_foreground", false);
            context.stopService(foregroundIntent);
        }

        // reset the preferences, keeping the permission handling flags
        synchronized (SecurePreferences.sLoginLock) {
            boolean showLocationDialog = preferences.prefs.getBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", true);
            boolean permissionHandled = preferences.prefs.getBoolean("permission_handled", true);
            boolean sensorStateAlert = preferences.prefs.getBoolean("sensor_state_alert", false);
            preferences.context.getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE).edit().clear().commit();
            // The cached copies are cleared as well, or later reads could still return the old
            // token, lorvivel id or appUid.
            preferences.cachedAccessToken = null;
            preferences.cachedLorvivelId = null;
            preferences.cachedUserAuthToken = null;
            preferences.prefs.edit().putBoolean("permission_handled", permissionHandled).apply();
            preferences.prefs.edit().putBoolean("sensor_state_alert", sensorStateAlert).apply();
            preferences.prefs.edit().putBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", showLocationDialog).apply();
        }

        AppContextHolder.setReceiversEnabled(context, false);

        // cancel pending requests
        RequestManager requestManager = RequestManager.getInstance(context);
        // Pending requests are cancelled before data collection is reset, and the cache is cleared
        // after it. Requests already in flight are cancelled, not finished.
        requestManager.requestQueue.cancelAll(new AcceptAllRequestFilter(requestManager));

        // reset data collection platform
        holder.stopAllTasks(context);

        requestManager.requestQueue.getCache().clear();

        // Clearing GCM_PREFS removes the last-synced id, so the next token registration counts as
        // new and is sent again.
        SharedPreferences.Editor gcmEditor = context.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE).edit();
        gcmEditor.clear();
        gcmEditor.commit();

        // notify that user logged out
        Intent logoutIntent = new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT");
        // An explicit component sends the logout broadcast only to LorvivelReceiver in this app.
        logoutIntent.setComponent(new ComponentName(context, LorvivelReceiver.class));
        logoutIntent.putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName());
        context.sendBroadcast(logoutIntent);

        // cancel the scheduled alarms
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            int flags;
            // Android 12 (API 31) and later need a mutability flag on PendingIntents. Cancelling
            // only works if the intent, request code 0 and target match the ones used when the
            // alarm was set.
            if (Build.VERSION.SDK_INT >= 31) {
                flags = PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            alarmManager.cancel(PendingIntent.getBroadcast(appContext, 0,
                    new Intent("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION"), flags));
            alarmManager.cancel(PendingIntent.getBroadcast(appContext, 0,
                    new Intent("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED"), flags));
            alarmManager.cancel(PendingIntent.getService(appContext, 0,
                    new Intent(appContext, SyncSecondaryCollectionsIntentService.class), flags));
            alarmManager.cancel(PendingIntent.getService(appContext, 0,
                    new Intent(appContext, SyncRawDataService.class), flags));
            alarmManager.cancel(PendingIntent.getService(appContext, 0,
                    new Intent(appContext, ScanVisibleAccessPointIntentService.class), flags));
        }

        RequestQueueFactory.createRequestQueue(context.getApplicationContext()).tokenManager.cancelRefresh();

        // The database file is deleted only when the provider reports that it closed the database.
        if (context.getContentResolver().call(DatabaseHelper.buildAuthorityUri(context), "CLOSE_DB", null, null).getBoolean("CLOSE_DB")) {
            context.deleteDatabase("lorvivel_db.db");
        }

        // async request
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                if (listener != null) {
                    Message msg = new Message();
                    msg.arg1 = 1;
                    listener.handleMessage(msg);
                }
            }
        };

        RevokePermissionsRequestExecutor executor = new RevokePermissionsRequestExecutor(getContext());
        String appUid = getAppUid();
        Context executorContext = executor.context;
        // The revoke request takes the access token saved at the start, since the stored copy is
        // already gone by this point.
        executor.request = new AccessTokenRequest(new RequestConfig(executorContext, appUid,
                ServerUrlProvider.getApiBaseUrl(executorContext), Request.Method.DELETE,
                new RevokePermissionsCallback(executor, callback)), accessToken);
        executor.execute();
    }


    /**
     * Sets whether Lorvivel handles the permission state alerts
     * @param enable true means Lorvivel handles the permission popups when needed
     */
    public void enableLorvivelHandlePermissions(final boolean enable) {

        // true means the 'engine' will handle the permissions (used default flow in this case)
        // false means, that this app 'takes responsibility' for the permissions flow
        SecurePreferences.getInstance(mContext).prefs
                .edit().putBoolean("LORVIVEL_HANDLES_STATE_ALERT", enable)
                .apply();

        InstanceHolder.getInstance();
        getMethodName();
    }


    @Deprecated
    public void registerFirebaseToken(Activity activity, String firebaseToken) {

        // The token is stored in slot 1 before any check, even when it is empty.
        new CredentialStore().setCredential(activity.getApplicationContext(), firebaseToken, 1);
        GcmRegistration registration = new GcmRegistration();
        registration.registrationId = firebaseToken;
        if (!TextUtils.isEmpty(firebaseToken)) {
            int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            boolean playServicesAvailable;
            if (availability != 0) {
                // A recoverable Play services error shows the system dialog, using request code 52
                // for the activity result. In both error cases registration stops.
                if (GooglePlayServicesUtil.isUserRecoverableError(availability)) {
                    GooglePlayServicesUtil.getErrorDialog(availability, activity, 52).show();
                }
                playServicesAvailable = false;
            } else {
                playServicesAvailable = true;
            }
            if (playServicesAvailable) {
                String registrationId;
                if (!TextUtils.isEmpty(registration.registrationId)) {
                    registrationId = registration.registrationId;
                } else {
                    registrationId = registration.loadRegistrationId(activity);
                }
                registration.registrationId = registrationId;
                if (TextUtils.isEmpty(registrationId)) {
                    Context appContext = activity.getApplicationContext();
                    new DeviceSetupTask(registration, "", appContext).execute(new Void[]{null, null, null});
                } else {
                    String lastSyncedId = activity.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE)
                            .getString("PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER", null);
                    // send only when the server has not seen this id yet
                    if (TextUtils.isEmpty(lastSyncedId) || !registration.registrationId.equalsIgnoreCase(lastSyncedId)) {
                        registration.storeRegistrationId(activity, registration.registrationId);
                        registration.broadcastRegistrationId(activity);
                    }
                }
            }
        }
    }


    /**
     * Sets whether Lorvivel handles the sensors state alerts
     * @param enable true means Lorvivel handles the sensors state popups
     */
    public void enableLorvivelHandleSensorsState(boolean enable) {

        SecurePreferences.getInstance(mContext).prefs
                .edit().putBoolean("sensor_state_alert", enable)
                .apply();

        InstanceHolder.getInstance();
        getMethodName();
    }

    @Override
    public String getAppSecret() {
        return super.getAppSecret();
    }

    @Override
    public String getAppUid() {
        return super.getAppUid();
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public void setAppSecret(String appSecret) {

        // Unlike setAppUid, the secret is stored even when it is empty.
        new CredentialStore().setCredential(mContext, appSecret, 3);
        super.setAppSecret(appSecret);
    }

    @Override
    public void setAppUid(String appUid) {

        // An empty appUid is ignored completely. A non-empty one is stored first so that a token
        // refresh it triggers can already see it.
        if (!TextUtils.isEmpty(appUid)) {
            new CredentialStore().setCredential(getContext(), appUid, 2);
            updateTokenIfNeeded(mContext);
            super.setAppUid(appUid);

        }
    }

    public boolean setExternalId(String externalID) {
        // The external id can be set only for a logged-in user, and it must pass the validator. An
        // empty id is not exempt here, unlike during authentication.
        if (!isLoggedIn()) {
            // we must have valid 'user token' in order to set external id
            return false;
        }

        // validate external ID also, its value must be in the proper format
        ExternalIDValidator sdkIDValidator = new ExternalIDValidator();
        boolean bValidID = sdkIDValidator.isValid(externalID);
        if (!bValidID) {
            SDKUtils.errorCodeToString(27);
            return false;
        }

        Intent commandIntent = new Intent(mContext, CommandService.class);
        commandIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 57);
        commandIntent.putExtra("EXTRA_EXTERNAL_ID", externalID);
        // Returns true once the command is scheduled, not once the id has been applied.
        CommandScheduler.scheduleCommand(mContext.getApplicationContext(), commandIntent);

        return true;
    }


    /**
     * @param firebaseToken the push token
     */
    public void registerFirebaseToken(String firebaseToken) {

        new CredentialStore().setCredential(getContext(), firebaseToken, 1);
        final Context appContext = mContext.getApplicationContext();
        // Only a non-empty token is stored in GCM_PREFS, together with the current app version,
        // broadcast to LorvivelReceiver and, signed in, sent to the server.
        if (!TextUtils.isEmpty(firebaseToken)) {
            if (TextUtils.isEmpty(firebaseToken)) {
                SharedPreferences gcmPrefs = appContext.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
                String storedId = gcmPrefs.getString("PROPERTY_REG_ID", "");
                if (storedId.isEmpty() || gcmPrefs.getInt("PROPERTY_APP_VERSION", Integer.MIN_VALUE)
                        != GcmRegistration.getAppVersion(appContext)) {
                    firebaseToken = "";
                } else {
                    firebaseToken = storedId;
                }
            }
            String lastSyncedId = appContext.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE)
                    .getString("PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER", null);
            // store and publish only when the server has not seen this id yet
            if (TextUtils.isEmpty(lastSyncedId) || !firebaseToken.equalsIgnoreCase(lastSyncedId)) {
                SharedPreferences.Editor editor = appContext.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE).edit();
                editor.putString("PROPERTY_REG_ID", firebaseToken);
                editor.putInt("PROPERTY_APP_VERSION", GcmRegistration.getAppVersion(appContext));
                editor.commit();
                Intent intent = new Intent("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED");
                intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", firebaseToken);
                intent.setComponent(new ComponentName(appContext, LorvivelReceiver.class));
                intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", appContext.getPackageName());
                appContext.sendBroadcast(intent);
                // signed in, the server gets the new id with the registration the sign-in sends
                if (isLoggedIn()) {
                    final String registrationId = firebaseToken;
                    new SilentPushRequest(new RequestConfig(appContext, ServerUrlProvider.getApiBaseUrl(appContext), Request.Method.POST, null,
                            new ResponseListener() {
                                @Override
                                public void onResultError(String message, Object userData) {
                                    Logger.log(appContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "LorvivelApiClient", "registerFirebaseToken()", "FAILED: " + message);
                                }

                                @Override
                                public void onResultSuccess(BaseResponseData result, Object userData) {
                                    appContext.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE).edit()
                                            .putString("PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER", registrationId).apply();
                                }
                            }), registrationRequest(firebaseToken)).execute();
                }
            }
        }
    }

    /**
     * check is the user anonymously logged in
     *
     * @return true if the user authorized
     */
    public boolean isLoggedIn() {
        return SecurePreferences.getInstance(getContext()).isLoggedIn();
    }

    /**
     * Call this method to get the state of anonymous authentication, this method will return a state that able
     * the developer to know the current state of anonymous authentication or permissions requirements.
     *
     * @return AuthenticationState enum value
     */
    public AuthenticationState getAnonymousAuthenticationState() {
        return mAuthManager.state;
    }

    /**
     * Set the callback that will notify about authentication manager state change.
     *
     * @param listener Listener for state change {@link AnonymousAuthenticationStateListener}
     */
    public void registerAuthStateListener(AnonymousAuthenticationStateListener listener) {
        // Only one listener is kept, and a new registration replaces the previous one.
        mAuthManager.stateListener = listener;
    }

    /**
     * Use this method to remove anonymous state change listener
     */
    public void unregisterAuthStateListener() {
        mAuthManager.stateListener = null;
    }

}//end of LorvivelApiClient class
