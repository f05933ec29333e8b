package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.internal.AuthFailureManager;
import com.lorvivel.internal.AuthenticateManager;
import com.lorvivel.internal.EnvironmentRouter;
import com.lorvivel.internal.RequestManager;
import com.lorvivel.internal.SdkConfig;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.ServerUrlProvider;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.DailySummaryData;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.insights.SleepProfileData;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.situation.SituationData;
import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SimulateEventCallBack;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.pridevex.mydays.LorvivelConnection;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Backend tests: the backend stand-in on this machine, the SDK pointed at it, a device with the
 * features sign-in asks for, and the SDK's process-wide singletons cleared between tests.
 */
public final class BackendTestSupport {

    public final Application app = RuntimeEnvironment.getApplication();
    public final LorvivelBackendStandIn backend;

    public BackendTestSupport() throws Exception {
        clearSingletons();
        WorkManagerImpl.setDelegate(null);
        // work runs at once; the default process is named, since Robolectric's application info has no process name
        Configuration cfg = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run)
                .setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        backend = LorvivelBackendStandIn.start(app);
        // the setting that points the SDK at the stand-in
        EnvironmentRouter.saveRoute(app, new SdkConfig(backend.url(), backend.url(), LorvivelEnvironmentType.PRODUCTION, false));
    }

    public void close() throws Exception {
        backend.stop();
        if (RequestManager.sInstance != null) {
            RequestManager.sInstance.requestQueue.stop();
        }
        clearSingletons();
    }

    private static void clearSingletons() throws Exception {
        setStatic(LorvivelApiClient.class, "sInstance");
        setStatic(LorvivelConnection.class, "sInstance");
        SecurePreferences.sInstance = null;
        AuthenticateManager.instance = null;
        AuthFailureManager.instance = null;
        RequestManager.sInstance = null;
        ServerUrlProvider.config = null;
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The whole anonymous sign-in as the app runs it, up to its post-login subscriptions; returns
     * the signed-in client.
     */
    public LorvivelApiClient signIn() {
        LorvivelConnection.getInstance().authenticateBackground(app, null);
        waitFor("sign-in", () -> AuthenticateManager.instance != null
                && AuthenticateManager.instance.state == AuthenticationState.AuthenticatedAnonymously);
        waitFor("the CTA subscriptions", () -> backend.users().get(0).subscriptions.size() == 3);
        return LorvivelApiClient.getClient(app, app.getString(com.pridevex.mydays.R.string.app_uid),
                app.getString(com.pridevex.mydays.R.string.app_secret));
    }

    /** What a callback of the SDK answered: a value, or an error code. */
    public static final class Answer implements SubscriptionRequestCallbacks, GetSubscriptionsCallbacks,
            UserDetailsCallbacks, DailySummaryCallbacks, SleepProfileCallbacks, SituationCallbacks, SimulateEventCallBack {
        public volatile Object value;
        public volatile Integer error;

        /** Waits for the answer; returns the value (fails on an error). */
        public Object value(String what) {
            waitFor(what, () -> value != null || error != null);
            assertNull(what + " failed with " + error, error);
            return value;
        }

        /** Waits for the answer; returns the error code (null if it succeeded). */
        public Integer error(String what) {
            waitFor(what, () -> value != null || error != null);
            return error;
        }

        @Override public void onSuccess(String eventName, Bundle data, String identifier) { value = identifier; }
        @Override public void onFailure(String eventName, Bundle data, int errorCode) { error = errorCode; }
        @Override public void onSuccess(List<AppSubscription> subscriptions) { value = subscriptions; }
        @Override public void onFailure(Bundle data, int errorCode) { error = errorCode; }
        @Override public void onSuccess(UserDetails data) { value = data; }
        @Override public void onSuccess(DailySummaryData data) { value = data; }
        @Override public void onSuccess(SleepProfileData data) { value = data; }
        @Override public void onSuccess(SituationData data) { value = data; }
        @Override public void onSuccess(String eventName) { value = eventName; }
        @Override public void onFailure(String eventName, String message) { error = -100; }
    }
}
