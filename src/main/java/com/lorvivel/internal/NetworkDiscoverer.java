package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Discovers the hosts of the connected Wi-Fi network (its /24 range). The network itself goes into
 * lorvivel_discovered_networks and the hosts found into lorvivel_discovered_devices, under the same
 * nuid and timestamp, which the channels sync joins on. Each run ends with the
 * "lorvivel_network_discover_completed" broadcast.
 */
public class NetworkDiscoverer {
    // every probe takes at most about a second, so the whole range ends well within this
    public static final long DISCOVER_TIMEOUT_MS = 5 * 60 * 1000L;

    public final Context context;
    /**
     * True once the probes of a run have been started, so there is something to cancel.
     */
    public volatile boolean discoverSucceeded = false;
    public volatile boolean cancelled = false;
    public DeviceDiscoverer deviceDiscoverer;

    public NetworkDiscoverer(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns at once; the probes run in the background.
     */
    public void startDiscover(Context context) {
        final Context appContext = context.getApplicationContext();
        BackgroundExecutor.getInstance().runInBackground(appContext, "NetworkDiscoverer", new Runnable() {
            @Override
            public void run() {
                discover(appContext);
            }
        });
    }

    public void cancelDiscover() {
        cancelled = true;
        DeviceDiscoverer discoverer = this.deviceDiscoverer;
        if (discoverer != null) {
            discoverer.executor.shutdownNow();
        }
    }

    public final void discover(Context appContext) {
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        long timestamp = LorvivelTimeStampUtil.getInstance().getTime(appContext);
        String nuid = null;
        if (wifiInfo != null) {
            nuid = !TextUtils.isEmpty(wifiInfo.getBSSID()) ? wifiInfo.getBSSID() : wifiInfo.getSSID();
        }
        if (dhcpInfo == null || dhcpInfo.ipAddress == 0 || TextUtils.isEmpty(nuid)) {
            new DeviceDiscoverer(appContext, nuid, "0.0.0.0", timestamp).sendDiscoverBroadcast(false, "Not connected to a Wi-Fi network");
            return;
        }

        String localIp = NetworkAddressUtils.intToIpString(dhcpInfo.ipAddress);
        String gatewayIp = NetworkAddressUtils.intToIpString(dhcpInfo.gateway);
        String dnsIp = NetworkAddressUtils.intToIpString(dhcpInfo.dns1);

        ContentValues network = new ContentValues();
        network.put("nuid", nuid);
        network.put("timestamp", timestamp);
        network.put("gateway_ip", gatewayIp);
        network.put("gateway_mac", NetworkAddressUtils.getArpHardwareAddress(appContext, gatewayIp));
        network.put("dns_ip", dnsIp);
        DatabaseHelper.insert(appContext, "lorvivel_discovered_networks", network);

        DeviceDiscoverer discoverer = new DeviceDiscoverer(appContext, nuid, localIp, timestamp);
        this.deviceDiscoverer = discoverer;
        // the first host of the /24 network up to the last one before its broadcast address
        long firstHost = NetworkAddressUtils.ipToNetworkAddress(localIp) & 0xFFFFFFFFL;
        for (long address = firstHost; address < firstHost + 254; address++) {
            discoverer.executor.execute(discoverer.new DiscoverRunnable(address));
        }
        discoverSucceeded = true;
        if (cancelled) {
            discoverer.executor.shutdownNow();
        }
        discoverer.executor.shutdown();
        Logger.log(appContext, Logger.Level.DEBUG, Logger.Category.NETWORK, Logger.Type.NETWORK, "NetworkDiscoverer", "startDiscover()",
                "discovering the hosts of " + localIp);

        boolean finished = false;
        try {
            finished = discoverer.executor.awaitTermination(DISCOVER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            discoverer.executor.shutdownNow();
        }
        if (cancelled || !finished) {
            discoverer.executor.shutdownNow();
            discoverer.sendDiscoverBroadcast(false, cancelled ? "Discovery was cancelled" : "Discovery timed out");
            return;
        }

        List<UploadRecord> devices;
        synchronized (discoverer.lock) {
            devices = new ArrayList<>(discoverer.devices);
        }
        DiscoveredDeviceStore.saveDiscoveredDevices(appContext, devices);
        discoverer.sendDiscoverBroadcast(true, null);
    }
}
