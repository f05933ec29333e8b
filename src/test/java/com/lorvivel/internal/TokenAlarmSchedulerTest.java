package com.lorvivel.internal;

import static com.lorvivel.internal.SdkJobTestSupport.accessToken;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.core.credential.executors.is.RefreshTokenIS;
import com.lorvivel.core.credential.executors.is.UpgradeTokenIS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenAlarmSchedulerTest {

    /** Fires the alarm and runs the IntentService it starts, as the system does below API 26. */
    private static void fire(Application app, ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        if (RefreshTokenIS.class.getName().equals(started.getComponent().getClassName())) {
            Robolectric.buildService(RefreshTokenIS.class, started).create().get().onHandleIntent(started);
        } else {
            Robolectric.buildService(UpgradeTokenIS.class, started).create().get().onHandleIntent(started);
        }
    }

    /**
     * Below API 26 the refresh alarm repeats every access-token lifetime and starts RefreshTokenIS,
     * which renews the tokens and reports it; the delayed upgrade alarm starts UpgradeTokenIS.
     */
    @Test
    public void refreshAlarmRenewsTheTokensAndUpgradeAlarmReplacesThem() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        List<Boolean> results = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("com.lorvivel.core.credential.service.TokenService.RESULT", false));
            }
        }, new IntentFilter("com.lorvivel.core.credential.service.TokenService.TOKEN_ACTION"), Context.RECEIVER_NOT_EXPORTED);
        TokenAlarmScheduler scheduler = new TokenAlarmScheduler(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        scheduler.scheduleRefresh(SecurePreferences.getInstance(app).prefs.getLong("KATEA", 0));
        assertTrue(scheduler.isRefreshScheduled());
        ShadowAlarmManager.ScheduledAlarm refresh = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(refresh.getIntervalMs() - 3600_000L) < 60_000L);
        String first = accessToken(app);
        fire(app, refresh);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0));
        String second = accessToken(app);
        assertNotEquals(first, second);

        scheduler.cancelRefresh();
        assertFalse(scheduler.isRefreshScheduled());
        scheduler.scheduleUpgradeDelayed();
        fire(app, alarms.peekNextScheduledAlarm());
        assertNotEquals(second, accessToken(app));
        assertFalse(scheduler.isUpgradeScheduled());
    }
}
