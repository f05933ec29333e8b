package com.lorvivel.core.data.foreground;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.location.LocationManager;

import com.lorvivel.android.utils.DeviceStateMonitor;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.internal.DataProviderManager;
import com.lorvivel.internal.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    private static int count(List<ContentValues> rows, String stateName) {
        int n = 0;
        for (ContentValues row : rows) {
            if (stateName.equals(row.getAsString("state_name"))) n++;
        }
        return n;
    }

    private static List<String> states(Application app, String table) {
        List<String> states = new java.util.ArrayList<>();
        for (ContentValues row : rows(app, table)) {
            states.add(row.getAsString("state"));
        }
        return states;
    }

    /**
     * In the foreground the service shows its notification, starts every data provider and records
     * the device's state changes from its receivers: location providers, screen, charger, airplane
     * mode, and a full snapshot on request.
     */
    @Test
    public void foregroundServiceCollectsTheDeviceStateChanges() throws Exception {
        Application app = freshSdk();
        signIn(app);
        SecurePreferences.getInstance(app).prefs.edit().putBoolean("lorvivel_as_foreground", true)
                .putBoolean("KEY_SHOULD_SEND_BACKGROUND_LOG_FORCE", true).commit();

        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.getSmallIcon());
        assertTrue(DataProviderManager.getInstance().providers.keySet().containsAll(java.util.EnumSet.of(
                DataProvider.DataType.NETWORK_DISCOVERY, DataProvider.DataType.AR, DataProvider.DataType.STEPS)));

        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        await(() -> count(rows(app, "device_state"), "enabledLocationProviders") > 0 && states(app, "screen_state").contains("off")
                && states(app, "charging_state").contains("on") && states(app, "airplane_mode_state").contains("on"));

        DeviceStateMonitor.getInstance(app).state.isCharging = false;
        DeviceStateMonitor.getInstance(app).state.screenWasOn = true;
        int orientations = count(rows(app, "device_state"), "screenOrientation");
        service.onStartCommand(new Intent("com.lorvivel.LOG_ALL_DEVICE_STATES"), 0, 2);
        await(() -> states(app, "charging_state").contains("off"));
        await(() -> count(rows(app, "device_state"), "screenOrientation") > orientations);
        Thread.sleep(200);
        assertEquals(orientations + 1, count(rows(app, "device_state"), "screenOrientation"));
    }

    /** Without a signed-in user the service stops at once and starts no data provider. */
    @Test
    public void foregroundServiceCollectsNothingWhenSignedOut() throws Exception {
        Application app = freshSdk();
        SecurePreferences.getInstance(app).prefs.edit().putBoolean("lorvivel_as_foreground", true).commit();

        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the service's own providers: the shared registry also takes those of the other test's threads
        assertNull(service.providerManager);
    }
}
