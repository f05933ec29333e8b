package com.lorvivel.android.utils;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.pendingJob;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static com.lorvivel.internal.SdkJobTestSupport.uploads;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.internal.ScreenStateTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SyncAlarmSchedulerTest {

    /**
     * The two alarms set after authentication reach LorvivelReceiver a minute later: one
     * activates data collection (the SDK's jobs), the other syncs what was collected before.
     */
    @Test
    public void postAuthenticationAlarmsActivateCollectionAndSync() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        ScreenStateTable.getInstance().insertState(app, true, Consts.Source.onChange);
        SyncAlarmScheduler.scheduleActivationAlarm(app);
        SyncAlarmScheduler.scheduleSyncAlarm(app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();

        await(() -> pendingJob(app, 802160642) != null && !uploads(backend, "api/channels").isEmpty());
    }
}
