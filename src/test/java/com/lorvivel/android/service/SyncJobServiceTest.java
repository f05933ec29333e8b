package com.lorvivel.android.service;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.runJob;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static com.lorvivel.internal.SdkJobTestSupport.uploads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.internal.AppContextHolder;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.SyncManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncJobServiceTest {

    /**
     * The hourly job stores a device-state snapshot and uploads the secondary collections: device
     * states, the debug logs (once more than 150 are kept) and the monitoring records.
     */
    @Test
    public void hourlyJobUploadsDeviceStatesDebugLogsAndMonitoring() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        SecurePreferences.getInstance(app).prefs.edit().putBoolean("KEY_SHOULD_SEND_BACKGROUND_LOG_FORCE", true).commit();
        for (int i = 0; i < 160; i++) {
            Logger.log(app, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "test", "log", "line " + i);
        }
        SystemMonitor monitor = new SystemMonitor("test");
        monitor.start(app, MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.WIFI);
        monitor.succeed(app, SystemMonitor.Info.COMPLETE);
        await(() -> rows(app, "logs").size() > 150);

        AppContextHolder.getInstance().startAllTasks(app);
        JobService job = runJob(app, 802160645);

        await(() -> shadowOf(job).getIsJobFinished() && SyncManager.getInstance().pendingSyncs.isEmpty()
                && !uploads(backend, "api/logging/monitoring").isEmpty());
        assertTrue(uploads(backend, "api/logging/device_states").get(0).getJSONArray("items").length() > 5);
        assertTrue(uploads(backend, "api/logging/debug_logs").get(0).getJSONArray("data").length() > 150);
        JSONObject record = uploads(backend, "api/logging/monitoring").get(0).getJSONArray("data").getJSONObject(0);
        assertEquals("WIFI", record.getJSONObject("content_dict").getString("type"));
        assertTrue(rows(app, "device_state").isEmpty());
    }
}
