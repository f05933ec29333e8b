package com.lorvivel.android.workers;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static com.lorvivel.internal.SdkJobTestSupport.uploads;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.internal.DiscoveredDeviceStore;
import com.lorvivel.internal.SyncManager;
import com.lorvivel.internal.UploadRecord;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NetworkDiscoverWorkerTest {

    @After
    public void tearDown() {
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /**
     * On Wi-Fi the network discovery work stores the network it is on and the hosts it finds, ends
     * with its completion broadcast, and the channels sync uploads them with each address in its
     * own field.
     */
    @Test
    public void discoveryStoresTheWifiNetworkAndTheChannelsSyncUploadsItsHosts() throws Exception {
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, little-endian as the platform gives it
        dhcp.gateway = 0xFE00007F; // 127.0.0.254
        dhcp.dns1 = 0x3500007F; // 127.0.0.53
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi.getConnectionInfo()).setBSSID("11:22:33:44:55:66");
        AtomicBoolean completed = new AtomicBoolean();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.set(intent.getBooleanExtra("lorvivel_network_discover_success_flag", false));
            }
        }, new IntentFilter("lorvivel_network_discover_completed"), Context.RECEIVER_NOT_EXPORTED);

        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(NetworkDiscoverWorker.class)).getResult().get();
        await(completed::get);
        ContentValues network = rows(app, "lorvivel_discovered_networks").get(0);
        assertEquals("11:22:33:44:55:66", network.getAsString("nuid"));
        assertEquals("127.0.0.254", network.getAsString("gateway_ip"));
        assertEquals("127.0.0.53", network.getAsString("dns_ip"));

        // a host as DeviceDiscoverer records it: its IP as payload, its MAC as name
        UploadRecord host = new UploadRecord();
        host.id = network.getAsString("nuid");
        host.timestamp = network.getAsLong("timestamp");
        host.payload = "127.0.0.7";
        host.name = "0a:0b:0c:0d:0e:0f";
        host.type = "UP";
        DiscoveredDeviceStore.saveDiscoveredDevices(app, Collections.singletonList(host));
        SyncManager.getInstance().startSync(app, true, SyncSource.ScheduledSync, SyncType.CHANNELS);
        await(() -> !uploads(backend, "api/channels").isEmpty());
        JSONObject device = uploads(backend, "api/channels").get(0).getJSONObject("channel").getJSONArray("wifi_devices")
                .getJSONObject(0).getJSONArray("devices").getJSONObject(0);
        assertEquals("127.0.0.7", device.getString("gateway_ip"));
        assertEquals("0a:0b:0c:0d:0e:0f", device.getString("gateway_mac"));
    }
}
