package com.lorvivel.android.service;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorvivel.internal.LogsCollector;
import com.lorvivel.internal.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScanWorkTest {

    /**
     * The periodic scan work runs a Bluetooth LE scan and a Wi-Fi scan: the devices seen go to
     * bluetooth_detected_devices, the routers to visible_access_points, and the scan is stamped
     * once both have ended.
     */
    @Test
    public void scanWorkStoresTheBluetoothDevicesAndRoutersItSees() throws Exception {
        Application app = freshSdk();
        signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:ff", "[WPA2]", -50, 2412)));

        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -60, 0L));

        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(ScanWork.class)).getResult().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        SecurePreferences prefs = SecurePreferences.getInstance(app);
        await(() -> prefs.prefs.contains("KEY_LAST_SCAN_DATA"));
        assertEquals("00:11:22:33:44:55", rows(app, "bluetooth_detected_devices").get(0).getAsString("adress"));
        assertTrue(rows(app, "visible_access_points").get(0).getAsString("column_json_bundle").contains("aa:bb:cc:dd:ee:ff"));
    }

    /** A collector the remote configuration blacklists counts as done, so the scan still completes. */
    @Test
    public void scanWithABlacklistedCollectorStillCompletes() throws Exception {
        Application app = freshSdk();
        signIn(app);
        SecurePreferences prefs = SecurePreferences.getInstance(app);
        prefs.prefs.edit().putString("KEY_REMOTE_CONFIGURATION",
                "{\"data_preferences\":{\"collectors_black_list\":[\"bt\"],\"is_data_collection_enabled\":true}}").commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:ff", "[WPA2]", -50, 2412)));

        boolean[] completed = {false};
        new LogsCollector(app, () -> completed[0] = true).startCollectors();

        await(() -> completed[0] && prefs.prefs.contains("KEY_LAST_SCAN_DATA"));
    }
}
