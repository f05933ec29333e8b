package com.pridevex.mydays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.internal.LorvivelUserAttrSync;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.SyncCallback;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.standalonesdk.service.BackendTestSupport;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorvivelConnectionTest {

    private BackendTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new BackendTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    @Test
    public void anonymousSignInStoresTheTokensAndRunsThePostLoginSteps() {
        LorvivelApiClient client = support.signIn();

        LorvivelBackendStandIn.User user = support.backend.users().get(0);
        assertTrue(client.isLoggedIn());
        assertEquals(user.sdkToken, SecurePreferences.getInstance(support.app).getAccessToken());
        assertEquals("access", support.backend.tokenKind(client.getUserAccessToken()));
        // the post-login steps: the CTA moments subscribed (signIn waited for them), the push token registered
        assertTrue(user.subscriptions.keySet().containsAll(LorvivelCTAManager.getCTALorvivelMoments()));
        SharedPreferences gcm = support.app.getSharedPreferences("GCM_PREFS", 0);
        BackendTestSupport.waitFor("push token registration", () -> user.registration.optString("pushToken").equals(
                gcm.getString("PROPERTY_REG_ID", null)) && gcm.getString("PROPERTY_REG_ID", "").equals(
                gcm.getString("PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER", null)));

        // a renewed token (MyDaysFireBaseInstanceIdService.onNewToken) reaches the server while signed in
        client.registerFirebaseToken("renewed-push-token-1");
        BackendTestSupport.waitFor("renewed token registration", () -> "renewed-push-token-1".equals(
                gcm.getString("PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER", null)));
        assertEquals("renewed-push-token-1", user.registration.optString("pushToken"));
        assertEquals(1, support.backend.users().size());
    }

    @Test
    public void appAttributesAreStoredAndSyncedToTheServer() throws Exception {
        support.signIn();
        LorvivelBackendStandIn.User user = support.backend.users().get(0);
        LorvivelConnection.getInstance().setAppOpenAttributes(support.app);
        LorvivelConnection.getInstance().setRemindersAttributes(support.app, new boolean[]{true, false, true});

        boolean[] synced = new boolean[1];
        new LorvivelUserAttrSync(support.app, true, SyncSource.ApiServices, new SyncCallback() {
            @Override public void onSyncComplete(SyncType syncType, boolean forced) { synced[0] = true; }
            @Override public void onSyncResult(SyncType syncType, boolean ok, String error, int code, boolean forced) { }
        }).doSync();
        BackendTestSupport.waitFor("the attributes sync", () -> synced[0]);
        assertEquals("4.0.9", user.attributes.getString("appVersionName"));
        assertEquals(409, user.attributes.getInt("appVersionCode"));
        assertEquals(3, user.attributes.getJSONArray("remindersPillPeriodOvulation").length());
        assertTrue(user.attributes.has("lastAppOpen"));
    }
}
