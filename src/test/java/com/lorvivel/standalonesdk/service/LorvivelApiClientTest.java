package com.lorvivel.standalonesdk.service;

import static com.lorvivel.standalonesdk.service.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Message;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.internal.CommandFactory;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.EnvironmentRouter;
import com.lorvivel.internal.SdkConfig;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.ServiceCommand;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.insights.DailySummaryData;
import com.lorvivel.resources.insights.SleepProfileData;
import com.lorvivel.resources.situation.SituationData;
import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.SubscriptionMethod;
import com.pridevex.mydays.LorvivelEventsRemindersWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LorvivelApiClientTest {

    private BackendTestSupport support;
    private LorvivelBackendStandIn.User user;
    private LorvivelApiClient client;

    /** The host's access-token receiver (setAccessTokenReceiver). */
    public static class TokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Before
    public void setUp() throws Exception {
        support = new BackendTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    private void signIn() {
        client = support.signIn();
        user = support.backend.users().get(0);
    }

    @Test
    public void subscribesListsAndUnsubscribesAnEvent() {
        signIn();
        BackendTestSupport.Answer subscribed = new BackendTestSupport.Answer();
        client.subscribeToEvent("userArrivedHome", "homeReminder", SubscriptionMethod.PUSH, subscribed);
        assertEquals("homeReminder", subscribed.value("subscribe"));
        assertEquals("userArrivedHome", user.subscriptions.get("homeReminder").optString("event_name"));

        BackendTestSupport.Answer listed = new BackendTestSupport.Answer();
        client.getSubscriptions(listed);
        List<String> names = new ArrayList<>();
        for (AppSubscription subscription : (List<AppSubscription>) listed.value("list")) {
            names.add(subscription.eventName);
        }
        assertEquals(4, names.size());
        assertTrue(names.contains("userArrivedHome"));

        BackendTestSupport.Answer removed = new BackendTestSupport.Answer();
        client.removeSubscription("userArrivedHome", "homeReminder", removed);
        assertEquals("homeReminder", removed.value("unsubscribe"));
        assertFalse(user.subscriptions.containsKey("homeReminder"));
    }

    @Test
    public void givesTheUserDetailsOfTheRegistration() {
        signIn();
        BackendTestSupport.Answer details = new BackendTestSupport.Answer();
        client.getUserDetails(details);
        assertEquals(user.lorvivelId, ((UserDetails) details.value("user details")).getData().getLorvivelId());
    }

    @Test
    public void insightsComeFromThePostedEvents() throws Exception {
        signIn();
        for (String moment : new String[]{"userIsAboutToGoToSleep", "userWokeUp"}) {
            BackendTestSupport.Answer posted = new BackendTestSupport.Answer();
            client.simulateAnEvent(moment, posted);
            posted.value("simulate " + moment);
        }
        long now = System.currentTimeMillis();
        BackendTestSupport.Answer summary = new BackendTestSupport.Answer();
        client.getDailySummary(now, summary);
        JSONObject day = ((DailySummaryData) summary.value("daily summary")).getData();
        assertEquals(2, day.getJSONArray("events").length());

        BackendTestSupport.Answer sleep = new BackendTestSupport.Answer();
        client.getSleepProfile(now - 86400000L, now, sleep);
        assertEquals(1, ((SleepProfileData) sleep.value("sleep profile")).getData().getJSONArray("nights").length());

        BackendTestSupport.Answer situation = new BackendTestSupport.Answer();
        client.getUserSituation(situation, now + 1000);
        assertEquals("userWokeUp", ((SituationData) situation.value("situation")).getData().getString("situation"));
    }

    @Test
    public void knownCapabilitiesAreReadFromTheSdkStore() {
        assertNull(LorvivelApiClient.getClient(support.app, "uid", "secret").getKnownCapabilities());
        signIn();
        ContentValues row = new ContentValues();
        row.put("lorvivel_id", "c1");
        row.put("name", "sleep");
        DatabaseHelper.insert(support.app, "capabilities", row);
        ArrayList<Capability> capabilities = client.getKnownCapabilities();
        assertEquals(1, capabilities.size());
        assertEquals("sleep", capabilities.get(0).getName());
    }

    /**
     * The SDK store of an older install (version 61) opens after the update with its subscriptions
     * kept.
     */
    @Test
    public void anOlderSdkStoreOpensWithItsSubscriptions() {
        ContentValues subscription = new ContentValues();
        subscription.put("lorvivel_id", "s1");
        DatabaseHelper.insert(support.app, "subscriptions", subscription);
        support.app.getContentResolver().call(DatabaseHelper.buildAuthorityUri(support.app), "CLOSE_DB", null, null);
        SQLiteDatabase old = SQLiteDatabase.openDatabase(support.app.getDatabasePath("lorvivel_db.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String table : new String[]{"transit", "awareness", "screen_state", "charging_state", "airplane_mode_state", "bluetooth_connected"}) {
            old.execSQL("drop table " + table);
        }
        old.execSQL("create table autorized_apps(id integer primary key autoincrement)");
        old.setVersion(61);
        old.close();

        Cursor cursor = support.app.getContentResolver().query(DatabaseHelper.buildTableUri(support.app, "subscriptions", null, null, null), null, null, null, null);
        assertEquals(1, cursor == null ? 0 : cursor.getCount());
        cursor.close();
    }

    @Test
    public void simulatedEventIsPushedToTheAppAndTakesFeedback() throws Exception {
        signIn();
        BackendTestSupport.Answer posted = new BackendTestSupport.Answer();
        client.simulateAnEvent("userGotUp", posted);
        assertEquals("userGotUp", posted.value("simulate"));
        assertTrue(user.events.get(0).getBoolean("test"));
        // the push of the subscribed moment reaches the app, which hands it on to the reminders
        waitFor("the event push", () -> support.backend.pushes().size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> work = WorkManager.getInstance(support.app)
                .getWorkInfosByTag(LorvivelEventsRemindersWorker.class.getName()).get();
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());

        client.sendFeedbackOnEvent("userGotUp", true);
        waitFor("the feedback", () -> user.events.get(0).has("feedback"));
        assertEquals("approved", user.events.get(0).getJSONObject("feedback").getString("feedback"));
        LorvivelApiClient.sendFeedbackOnEvent(support.app, "userGotUp");
        waitFor("the acknowledgement", () -> "ack".equals(user.events.get(0).optJSONObject("feedback").optString("feedback")));
    }

    @Test
    public void forgetMeLogsOutAndTheServerForgetsTheUser() {
        signIn();
        AtomicInteger result = new AtomicInteger(-1);
        client.forgetMe((Message message) -> {
            result.set(message.arg1);
            return true;
        });
        waitFor("forget me", () -> result.get() != -1);
        assertEquals(1, result.get());
        assertFalse(client.isLoggedIn());
        assertTrue(support.backend.users().isEmpty());
    }

    @Test
    public void hostGetsTheAccessTokenAndItsReceiverHearsIt() {
        LorvivelApiClient early = LorvivelApiClient.getClient(support.app, "uid", "secret");
        early.setAccessTokenReceiver(support.app, TokenReceiver.class);
        signIn();
        String token = client.getUserAccessToken();
        assertEquals("access", support.backend.tokenKind(token));
        boolean heard = false;
        for (Intent intent : shadowOf(support.app).getBroadcastIntents()) {
            heard |= intent.getComponent() != null && TokenReceiver.class.getName().equals(intent.getComponent().getClassName())
                    && token.equals(intent.getStringExtra("LORVIVEL_ACCESS_TOKEN"));
        }
        assertTrue(heard);
    }

    @Test
    public void foregroundModeStartsTheForegroundService() {
        signIn();
        client.startLorvivelForeground(true);
        Intent started = shadowOf(support.app).getNextStartedService();
        while (started != null && !ForegroundService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(support.app).getNextStartedService();
        }
        assertTrue(started.getBooleanExtra("activate_foreground", false));
        assertTrue(SecurePreferences.getInstance(support.app).isAppInForeground());
    }

    /**
     * The external id goes out by its command (57), scheduled by the SDK or pushed by the server; a
     * pushed phone sign-in (26), for which the server has no endpoint (404), fails without a crash.
     */
    @Test
    public void externalIdIsSentByItsCommandAlsoWhenTheServerPushesIt() throws Exception {
        signIn();
        assertTrue(client.setExternalId("member-42"));
        runScheduledCommand(57);
        assertEquals("member-42", user.externalId);

        support.backend.pushCommand(user, new JSONObject("{\"command\":57,\"value\":\"pushed-7\"}"));
        support.backend.pushCommand(user, new JSONObject("{\"command\":26,\"phone\":\"+15550100\"}"));
        waitFor("the pushed commands' jobs", () -> scheduler().getPendingJob(802160650 + 57) != null
                && scheduler().getPendingJob(802160650 + 26) != null);
        runScheduledCommand(57);
        runScheduledCommand(26);
        assertEquals("pushed-7", user.externalId);
    }

    private JobScheduler scheduler() {
        return (JobScheduler) support.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Runs the command of the scheduled job of the code as CommandJob does, on a thread of its own,
     * but calls its execute() straight, so that a throw fails the test (CommandJob would log it).
     */
    private void runScheduledCommand(int code) throws Exception {
        JobInfo job = scheduler().getPendingJob(802160650 + code);
        scheduler().cancel(job.getId());
        ServiceCommand command = CommandFactory.create(support.app, new JSONObject(job.getExtras().getString("EXTRA_COMMAND")));
        CompletableFuture.runAsync(command::execute).get();
    }

    @Test
    public void registeredPushTokenIsKeptForTheNextSignIn() {
        signIn();
        client.registerFirebaseToken("renewed-token");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("renewed-token", SecurePreferences.getInstance(support.app).getFirebaseToken());
        assertEquals("renewed-token", support.app.getSharedPreferences("GCM_PREFS", 0).getString("PROPERTY_REG_ID", null));
    }

    @Test
    public void stateListenerAndStatusCallsFollowTheSignIn() {
        LorvivelApiClient fresh = LorvivelApiClient.getClient(support.app, support.app.getString(com.pridevex.mydays.R.string.app_uid),
                support.app.getString(com.pridevex.mydays.R.string.app_secret));
        assertEquals(AuthenticationState.NotAuthenticated, fresh.getAnonymousAuthenticationState());
        assertFalse(fresh.isLoggedIn());
        assertTrue(fresh.isDeviceSupported());
        List<AuthenticationState> states = new ArrayList<>();
        fresh.registerAuthStateListener(states::add);
        BackendTestSupport.Answer ignored = new BackendTestSupport.Answer();
        assertTrue(fresh.authenticate(new AnonymousAuthenticationRequest("fcm-token"),
                new AnonymousAuthenticateCallBack() {
                    @Override public void onSuccess(AnonymousAuthenticateData data) { ignored.value = data; }
                    @Override public void onFailure(int errorCode) { ignored.error = errorCode; }
                }));
        assertTrue(fresh.isAuthInProgress());
        waitFor("signed in", () -> states.contains(AuthenticationState.AuthenticatedAnonymously));
        assertTrue(states.contains(AuthenticationState.AccessTokenRequested));
        assertFalse(fresh.isAuthInProgress());
        assertTrue(fresh.isLoggedIn());
        fresh.unregisterAuthStateListener();
        int heard = states.size();
        com.lorvivel.internal.AuthenticateManager.instance.onStateChanged(AuthenticationState.NotAuthenticated);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard, states.size());
    }

    private static Integer failure(java.util.function.Consumer<AnonymousAuthenticateCallBack> call) {
        Integer[] code = new Integer[1];
        call.accept(new AnonymousAuthenticateCallBack() {
            @Override public void onSuccess(AnonymousAuthenticateData data) { }
            @Override public void onFailure(int errorCode) { code[0] = errorCode; }
        });
        return code[0];
    }

    @Test
    public void authenticateRefusesWithItsValidationCodes() {
        String uid = support.app.getString(com.pridevex.mydays.R.string.app_uid);
        String secret = support.app.getString(com.pridevex.mydays.R.string.app_secret);
        ShadowBuild.setManufacturer("maker");
        ShadowBuild.setModel("phone");
        shadowOf(support.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        LorvivelApiClient sdk = LorvivelApiClient.getClient(support.app, "", secret);
        assertEquals(26, (int) failure(cb -> sdk.authenticate(new AnonymousAuthenticationRequest("fcm"), cb)));
        assertFalse(sdk.isDeviceSupported());
        shadowOf(support.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        assertEquals(36, (int) failure(cb -> sdk.authenticate(new AnonymousAuthenticationRequest("fcm"), cb)));
        LorvivelApiClient.getClient(support.app, uid, secret);
        assertEquals(15, (int) failure(cb -> sdk.authenticate(new AnonymousAuthenticationRequest(""), cb)));
        // a refused attempt leaves no sign-in in progress: the next one starts, a second one meanwhile gets 19
        assertNull(failure(cb -> sdk.authenticate(new AnonymousAuthenticationRequest("fcm"), cb)));
        assertEquals(19, (int) failure(cb -> sdk.authenticate(new AnonymousAuthenticationRequest("fcm"), cb)));
        waitFor("signed in", sdk::isLoggedIn);
        waitFor("settled", () -> !sdk.isAuthInProgress());
        assertEquals(37, (int) failure(cb -> sdk.authenticate(new AnonymousAuthenticationRequest("fcm"), cb)));
        assertEquals(AuthenticationState.Authenticated, sdk.getAnonymousAuthenticationState());
    }

    @Test
    public void registrationRefusedByTheServerFailsWith16() {
        LorvivelApiClient other = LorvivelApiClient.getClient(support.app, "app", "secret");
        Integer[] code = new Integer[1];
        other.authenticate(new AnonymousAuthenticationRequest("fcm"), new AnonymousAuthenticateCallBack() {
            @Override public void onSuccess(AnonymousAuthenticateData data) { }
            @Override public void onFailure(int errorCode) { code[0] = errorCode; }
        });
        waitFor("registered", () -> !other.isAuthInProgress());
        // the same app with another secret
        LorvivelApiClient.getClient(support.app, "app", "other secret");
        SecurePreferences.getInstance(support.app).prefs.edit().remove("KUAT").commit();
        SecurePreferences.getInstance(support.app).cachedUserAuthToken = null;
        other.authenticate(new AnonymousAuthenticationRequest("fcm"), new AnonymousAuthenticateCallBack() {
            @Override public void onSuccess(AnonymousAuthenticateData data) { }
            @Override public void onFailure(int errorCode) { code[0] = errorCode; }
        });
        waitFor("refused", () -> code[0] != null);
        assertEquals(16, (int) code[0]);
    }

    @Test
    public void routeDiscoveryPointsTheSdkAtTheServerItFindsInTheEnvironmentAskedFor() {
        EnvironmentRouter.saveRoute(support.app, new SdkConfig("", "", LorvivelEnvironmentType.STAGING, true));
        EnvironmentRouter.saveDiscoveryUrl(support.app, LorvivelEnvironmentType.STAGING, support.backend.url() + "nowhere");
        LorvivelApiClient sdk = LorvivelApiClient.getClient(support.app, "app", "secret");
        Integer[] code = new Integer[1];
        AnonymousAuthenticateCallBack callBack = new AnonymousAuthenticateCallBack() {
            @Override public void onSuccess(AnonymousAuthenticateData data) { code[0] = 0; }
            @Override public void onFailure(int errorCode) { code[0] = errorCode; }
        };
        sdk.authenticate(new AnonymousAuthenticationRequest("fcm"), callBack);
        waitFor("route failure", () -> code[0] != null);
        assertEquals(29, (int) code[0]);

        EnvironmentRouter.saveDiscoveryUrl(support.app, LorvivelEnvironmentType.STAGING, support.backend.url() + "discover");
        code[0] = null;
        sdk.authenticate(new AnonymousAuthenticationRequest("fcm"), callBack);
        waitFor("signed in", sdk::isLoggedIn);
        assertEquals(0, (int) code[0]);
        assertEquals(support.backend.url(), EnvironmentRouter.loadSavedRoute(support.app).appKey);
        assertEquals(LorvivelEnvironmentType.STAGING, EnvironmentRouter.loadSavedRoute(support.app).environmentType);
    }

    @Test
    public void subscriptionIsRefusedWhenLoggedOutDuplicateBlacklistedOrWithoutWebhook() {
        LorvivelApiClient loggedOut = LorvivelApiClient.getClient(support.app, "app", "secret");
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        loggedOut.subscribeToEvent("userGotUp", "userGotUp", SubscriptionMethod.PUSH, answer);
        assertEquals(24, (int) answer.error);
        loggedOut.subscribeToEvent("userGotUp", "userGotUp", SubscriptionMethod.WEBHOOK, "https://hook", answer);
        assertEquals(7, (int) answer.error);
        signIn();

        answer = new BackendTestSupport.Answer();
        client.subscribeToEvent("userGotUp", "userGotUp", SubscriptionMethod.PUSH, answer);
        assertEquals(40, (int) answer.error("local duplicate"));
        // known to the server but not to this device: the server's "already exists" counts as done
        DatabaseHelper.delete(support.app, "event_subsribers", "subscription_identifier = ?", new String[]{"userGotUp"});
        answer = new BackendTestSupport.Answer();
        client.subscribeToEvent("userGotUp", "userGotUp", SubscriptionMethod.PUSH, answer);
        assertEquals("userGotUp", answer.value("server duplicate"));

        SecurePreferences.getInstance(support.app).prefs.edit().putBoolean("KEY_SUBSCRIPTION_BLACK_LIST_userDrove", true).commit();
        answer = new BackendTestSupport.Answer();
        client.subscribeToEvent("userDrove", "userDrove", SubscriptionMethod.PUSH, answer);
        assertEquals(11, (int) answer.error("blacklisted"));
        answer = new BackendTestSupport.Answer();
        client.subscribeToEvent("userArrivedHome", "hook", SubscriptionMethod.WEBHOOK, answer);
        assertEquals(18, (int) answer.error("webhook without url"));
        assertEquals(3, user.subscriptions.size());
    }
}
