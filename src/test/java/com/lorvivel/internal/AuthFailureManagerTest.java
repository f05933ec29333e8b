package com.lorvivel.internal;

import static com.lorvivel.standalonesdk.service.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.standalonesdk.service.BackendTestSupport;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Token expiry: an expired access token is refreshed before a request, an expired refresh token
 * signs the device in again, and the push request of a sign-in expires.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthFailureManagerTest {

    private BackendTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new BackendTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    private String lorvivelIdFromUserDetails(LorvivelApiClient client) {
        BackendTestSupport.Answer details = new BackendTestSupport.Answer();
        client.getUserDetails(details);
        return ((UserDetails) details.value("user details")).getData().getLorvivelId();
    }

    @Test
    public void expiredTokensAreRefreshedOrTheDeviceSignsInAgain() {
        LorvivelApiClient client = support.signIn();
        LorvivelBackendStandIn.User user = support.backend.users().get(0);
        String first = client.getUserAccessToken();
        SecurePreferences prefs = SecurePreferences.getInstance(support.app);
        long past = LorvivelTimeStampUtil.getInstance().getTime(support.app) / 1000 - 10;

        // the access token expired: refreshed (api/v1/token/refresh), then the request
        prefs.prefs.edit().putLong("KATEA", past).commit();
        assertEquals(user.lorvivelId, lorvivelIdFromUserDetails(client));
        String refreshed = client.getUserAccessToken();
        assertNotEquals(first, refreshed);
        assertEquals("access", support.backend.tokenKind(refreshed));

        // the refresh token expired as well: a new sign-in (a new token push), then the request
        prefs.prefs.edit().putLong("KATEA", past).putLong("KRTEA", past).commit();
        int pushes = support.backend.pushes().size();
        assertEquals(user.lorvivelId, lorvivelIdFromUserDetails(client));
        assertEquals(pushes + 1, support.backend.pushes().size());
        assertEquals(AuthenticationState.AuthenticatedAnonymously, client.getAnonymousAuthenticationState());

        // the sign-in is settled: a later failed state doesn't put the token from before it back
        String signedIn = prefs.getUserAuthToken(null);
        AuthenticateManager.getInstance(support.app).onStateChanged(AuthenticationState.FailedReceivingAccessToken);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signedIn, prefs.getUserAuthToken(null));
    }

    @Test
    public void pushRequestExpiresAfterTenAttemptsOrTenMinutes() {
        AuthenticateManager manager = AuthenticateManager.getInstance(support.app);
        SecurePreferences prefs = SecurePreferences.getInstance(support.app);
        long now = LorvivelTimeStampUtil.getInstance().getTime(support.app);
        prefs.prefs.edit().putLong(AuthenticateManager.KEY_FIRST_PUSH_REQUEST_AT, now).commit();
        manager.requestAttempts = 9;
        assertTrue(!manager.isAuthExpired(support.app));
        prefs.prefs.edit().putLong(AuthenticateManager.KEY_FIRST_PUSH_REQUEST_AT, now - 600001).commit();
        assertTrue(manager.isAuthExpired(support.app));
        prefs.prefs.edit().putLong(AuthenticateManager.KEY_FIRST_PUSH_REQUEST_AT, now).commit();

        String[] error = new String[1];
        ResponseListener listener = new ResponseListener() {
            @Override public void onResultError(String message, Object tag) { error[0] = message; }
            @Override public void onResultSuccess(BaseResponseData data, Object tag) { }
        };
        manager.sendPushRequest(support.app, "code", listener); // the 10th attempt goes out
        assertNull(error[0]);
        assertEquals(AuthenticationState.AccessTokenRequested, manager.state);
        manager.sendPushRequest(support.app, "code", listener); // the 11th expires the sign-in
        assertEquals("Authentication expired", error[0]);
        assertEquals(AuthenticationState.FailedReceivingAccessToken, manager.state);
        boolean failedBroadcast = false;
        for (Intent intent : shadowOf(support.app).getBroadcastIntents()) {
            failedBroadcast |= "com.lorvivel.android.SDK_AUTHENTICATE_FAILED".equals(intent.getAction());
        }
        assertTrue(failedBroadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
