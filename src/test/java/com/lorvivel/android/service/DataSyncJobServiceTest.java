package com.lorvivel.android.service;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.quietDeviceSyncs;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.runJob;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static com.lorvivel.internal.SdkJobTestSupport.uploads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobService;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.database.PendingCommandsTableHandler;
import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.internal.AppContextHolder;
import com.lorvivel.internal.CommandFactory;
import com.lorvivel.internal.DeviceStateSync;
import com.lorvivel.internal.EngagementHelper;
import com.lorvivel.internal.ScreenStateTable;
import com.lorvivel.internal.SyncManager;
import com.pridevex.mydays.LorvivelEngagementWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSyncJobServiceTest {

    /**
     * The 25-minute job that startAllTasks schedules uploads the channels and engagements (the
     * app's under the names it gives them), replays the pending commands (POST_EVENT) and finishes
     * once every type of its request has reported.
     */
    @Test
    public void dataSyncJobUploadsWhatWasCollectedReplaysPendingCommandsAndFinishes() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        quietDeviceSyncs(app);
        ScreenStateTable.getInstance().insertState(app, true, Consts.Source.onChange);
        EngagementHelper.tagSessionEngagement(app, true);
        // the app's own engagement names have spaces: calendar menu "Settings" (type 2)
        LorvivelEngagementWrapper.triggerEngagementAttempt(app, 2);
        DeviceStateCollector.storeState(app, DeviceStateTableHandler.buildContentValues(app, "btState", "off", Consts.Source.onChange.name()));
        PendingCommandsTableHandler.getInstance().insertPendingCommand(new DeviceStateSync(app,
                new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", 1)));

        AppContextHolder.getInstance().startAllTasks(app);
        JobService job = runJob(app, 802160642);

        await(() -> shadowOf(job).getIsJobFinished() && SyncManager.getInstance().pendingSyncs.isEmpty()
                && SyncManager.getInstance().forceSyncs.isEmpty());
        assertTrue(uploads(backend, "api/channels").get(0).getJSONObject("channel").has("device_screen"));
        String engagements = uploads(backend, "api/v1.1/logging/user_engagements").get(0).getJSONArray("items").toString();
        assertTrue(engagements, engagements.contains("\"action\":\"session_start\""));
        assertTrue(engagements, engagements.contains("\"featureName\":\"User opened Settings screen\""));
        assertTrue(uploads(backend, "api/logging/device_states").get(0).getJSONArray("items").toString().contains("\"btState\""));
        assertTrue(rows(app, "table_network_pending_commands").isEmpty());
        assertTrue(rows(app, "lorvivel_engagements").isEmpty());
    }

    /**
     * Replaying the head pending command removes only that command: another one queued in the
     * same millisecond stays for the next replay.
     */
    @Test
    public void replayingTheHeadPendingCommandKeepsTheOthers() throws Exception {
        Application app = freshSdk();
        PendingCommandsTableHandler pending = PendingCommandsTableHandler.getInstance();
        pending.insertPendingCommand(CommandFactory.create(app, new JSONObject("{\"command\":64,\"creationTime\":1700000000000}")));
        pending.insertPendingCommand(CommandFactory.create(app, new JSONObject("{\"command\":57,\"creationTime\":1700000000000,\"value\":\"ext-1\"}")));

        pending.sendNextPendingCommand(app, null);
        assertEquals(1, rows(app, "table_network_pending_commands").size());
    }
}
