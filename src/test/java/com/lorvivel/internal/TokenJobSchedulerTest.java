package com.lorvivel.internal;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.accessToken;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.pendingJob;
import static com.lorvivel.internal.SdkJobTestSupport.runJob;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobService;

import com.lorvivel.backend.LorvivelBackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenJobSchedulerTest {

    /**
     * Saving the tokens schedules the refresh job for when the access token expires; the refresh
     * job trades the refresh token for a new pair, and the upgrade job trades the access token for
     * one.
     */
    @Test
    public void refreshJobRenewsTheTokensBeforeTheyExpireAndUpgradeJobReplacesThem() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        SecurePreferences prefs = SecurePreferences.getInstance(app);
        long expiresAt = prefs.prefs.getLong("KATEA", 0);
        JobInfo refresh = pendingJob(app, 802160656);
        assertTrue(refresh.isPeriodic() && refresh.isPersisted());
        long expected = expiresAt * 1000 - System.currentTimeMillis();
        assertTrue(Math.abs(refresh.getIntervalMillis() - expected) < 60000);

        String first = accessToken(app);
        String firstRefresh = prefs.cipher.decrypt(prefs.prefs.getString("KEY_REFRESH_TOKEN", null));
        JobService job = runJob(app, 802160656);
        await(() -> shadowOf(job).getIsJobFinished());
        String second = accessToken(app);
        assertNotEquals(first, second);
        assertNotEquals(firstRefresh, prefs.cipher.decrypt(prefs.prefs.getString("KEY_REFRESH_TOKEN", null)));

        RequestQueueFactory.createRequestQueue(app).tokenManager.scheduleUpgrade();
        JobService upgrade = runJob(app, 802160657);
        await(() -> shadowOf(upgrade).getIsJobFinished());
        assertNotEquals(second, accessToken(app));
        assertEquals(null, prefs.getOldSdkToken());
    }
}
