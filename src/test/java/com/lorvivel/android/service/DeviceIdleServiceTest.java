package com.lorvivel.android.service;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static com.lorvivel.internal.SdkJobTestSupport.uploads;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lorvivel.backend.LorvivelBackendStandIn;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdleServiceTest {

    /**
     * While the service runs, doze changes are stored, leaving doze uploads them at once, and a
     * battery-saver change is stored as a device state.
     */
    @Test
    public void dozeAndBatterySaverChangesAreRecordedAndLeavingDozeSyncs() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        Robolectric.buildService(DeviceIdleService.class).create();

        shadowOf(power).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        await(() -> rows(app, "device_idle").size() == 1);
        shadowOf(power).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        await(() -> rows(app, "device_state").size() == 1);
        assertEquals("batterySaver", rows(app, "device_state").get(0).getAsString("state_name"));
        assertEquals("on", rows(app, "device_state").get(0).getAsString("state_value"));
        // each broadcast stores the doze mode once per second, so a slow run may hold two dozing rows
        int dozing = rows(app, "device_idle").size();

        shadowOf(power).setIsDeviceIdleMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        await(() -> !uploads(backend, "api/channels").isEmpty());
        JSONArray idles = uploads(backend, "api/channels").get(0).getJSONObject("channel").getJSONArray("idles");
        assertEquals(dozing + 1, idles.length());
    }
}
