package com.pridevex.mydays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.standalonesdk.service.Issue7TestSupport;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorvivelConnectionTest {

    private Issue7TestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new Issue7TestSupport();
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
        // the post-login steps: the CTA moments subscribed, the push token registered
        Issue7TestSupport.waitFor("CTA subscriptions", () -> user.subscriptions.size() == 3);
        assertTrue(user.subscriptions.keySet().containsAll(LorvivelCTAManager.getCTALorvivelMoments()));
        Issue7TestSupport.waitFor("push token registration", () -> user.registration.optString("pushToken").equals(
                support.app.getSharedPreferences("GCM_PREFS", 0).getString("PROPERTY_REG_ID", null)));
    }
}
