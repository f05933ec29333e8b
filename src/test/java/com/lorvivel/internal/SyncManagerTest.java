package com.lorvivel.internal;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static com.lorvivel.internal.SdkJobTestSupport.uploads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private static void setRemoteConfig(Application app, String syncPreferences) {
        SecurePreferences.getInstance(app).prefs.edit().putString("KEY_REMOTE_CONFIGURATION", "{\"sync_preferences\":{"
                + syncPreferences + "},\"exposed_api_preferences\":{\"exposed_api_black_list\":[\"api/events\"]}}").commit();
    }

    /**
     * Types that remote configuration blacklists or restricts, and a type without a task, report
     * completion at once: nothing is uploaded and none stays in progress, so they sync again once
     * the configuration allows it.
     */
    @Test
    public void blacklistedRestrictedAndTasklessTypesCompleteWithoutBlockingLaterSyncs() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        EngagementHelper.tagSessionEngagement(app, true);
        DeviceStateCollector.storeState(app, DeviceStateTableHandler.buildContentValues(app, "btState", "on", Consts.Source.onChange.name()));
        setRemoteConfig(app, "\"sync_collectors_black_list\":[\"engagements\",\"device_state\",\"wifi\",\"user_attr\"]");

        SyncManager.getInstance().startSync(app, true, SyncSource.ScheduledSync, SyncType.ENGAGEMENTS, SyncType.DEVICE_STATE,
                SyncType.WIFI, SyncType.LORVIVEL_USER_ATTRS, SyncType.POST_EVENT, SyncType.SILENT_PUSH_A_POINTS);
        await(() -> SyncManager.getInstance().forceSyncs.isEmpty());
        assertTrue(backend.users().get(0).uploads.isEmpty());
        assertEquals(1, rows(app, "lorvivel_engagements").size());

        SecurePreferences.getInstance(app).prefs.edit().remove("KEY_REMOTE_CONFIGURATION").commit();
        SyncManager.getInstance().startSync(app, false, SyncSource.ScheduledSync, SyncType.ENGAGEMENTS, SyncType.DEVICE_STATE);
        await(() -> !uploads(backend, "api/v1.1/logging/user_engagements").isEmpty()
                && !uploads(backend, "api/logging/device_states").isEmpty());
    }

    /**
     * A forced sync waits out the type's allowed_force_sync_interval, a queued one the day_sync
     * interval, and a source on sync_source_black_list does not sync at all.
     */
    @Test
    public void intervalsAndSourceBlacklistDecideWhetherASyncRuns() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        setRemoteConfig(app, "\"sync_source_black_list\":[\"PowerConnected\"],\"is_sync_enabled\":true,"
                + "\"allowed_force_sync_interval\":{\"channels\":600},\"global_interval\":{\"day_sync\":1200}");
        SyncManager sync = SyncManager.getInstance();

        ScreenStateTable.getInstance().insertState(app, true, Consts.Source.onChange);
        sync.startSync(app, true, SyncSource.PowerConnected, SyncType.CHANNELS);
        sync.startSync(app, true, SyncSource.ScheduledSync, SyncType.CHANNELS);
        await(() -> uploads(backend, "api/channels").size() == 1 && sync.forceSyncs.isEmpty());

        ScreenStateTable.getInstance().insertState(app, false, Consts.Source.onChange);
        sync.startSync(app, true, SyncSource.ScheduledSync, SyncType.CHANNELS);
        sync.startSync(app, false, SyncSource.PowerConnected, SyncType.CHANNELS);
        assertTrue(sync.forceSyncs.isEmpty() && sync.pendingSyncs.isEmpty());
        sync.startSync(app, false, SyncSource.ScheduledSync, SyncType.CHANNELS);
        await(() -> uploads(backend, "api/channels").size() == 2 && sync.pendingSyncs.isEmpty());

        ScreenStateTable.getInstance().insertState(app, true, Consts.Source.onChange);
        sync.startSync(app, false, SyncSource.ScheduledSync, SyncType.CHANNELS);
        assertTrue(sync.pendingSyncs.isEmpty());
        assertEquals(1, rows(app, "screen_state").size());
    }
}
