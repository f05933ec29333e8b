/*
 * Probes IP addresses on a network and collects records for hosts whose hardware address can be
 * resolved. Each DiscoverRunnable converts a numeric address to text, checks reachability, looks
 * up the hardware address with up to two retries, and adds a record to devices under lock.
 * sendDiscoverBroadcast announces completion with a success flag and an optional description.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceDiscoverer {

    public Context context;
    public ThreadPoolExecutor executor;
    public final Object lock = new Object();
    public long scanTimeout;
    /**
     * Written from pool threads, so additions go through lock.
     */
    public List<UploadRecord> devices;
    public String networkName;
    public final String subnet;

    public DeviceDiscoverer(Context context, String networkName, String subnet, long scanTimeout) {

        this.context = context;
        this.devices = new ArrayList<UploadRecord>(10);
        this.networkName = networkName;
        // Ten fixed threads with an unbounded queue. DiscardPolicy therefore drops tasks only once
        // the executor is shut down, never because the queue is full.
        this.executor = new ThreadPoolExecutor(10, 10, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
        this.subnet = subnet;
        this.scanTimeout = scanTimeout;
    }

    public class DiscoverRunnable implements Runnable {

        public final String address;

        public DiscoverRunnable(long address) {

            this.address = NetworkAddressUtils.longToIpString(address);

        }

        /**
         * The record carries networkName as id, scanTimeout as timestamp, the IP as payload,
         * reachability as type and the hardware address as name.
         */
        public final UploadRecord probe(String ipAddress) throws IOException {

            // Thread.interrupted also clears the flag. A cancelled task returns null and adds
            // nothing.
            if (Thread.interrupted()) {
                return null;
            }
            InetAddress addressInetS = null;
            UploadRecord record = new UploadRecord();
            record.id = DeviceDiscoverer.this.networkName;
            record.timestamp = DeviceDiscoverer.this.scanTimeout;
            record.payload = ipAddress;
            addressInetS = InetAddress.getByName(ipAddress);
            //set flag
            if (addressInetS.isReachable(300)) {
                record.type = "UP";
            } else {
                record.type = "DOWN";
            }
            // get mac address
            record.name = resolveMacAddress(DeviceDiscoverer.this, ipAddress);


                // The all-zero address means the lookup failed, so this allows at most three
                // lookups in total. Each retry also refreshes the reachability flag.
                if ("00:00:00:00:00:00".equalsIgnoreCase(record.name)) {
                    // retry up to two more times
                    int count = 2;
                    for (int i = 1; i <= count; i++) {
                        if (addressInetS.isReachable(300)) {
                            record.type = "UP";
                        } else {
                            record.type = "DOWN";
                        }
                        String tmp = resolveMacAddress(DeviceDiscoverer.this, ipAddress);
                        record.name = tmp;
                        if ("00:00:00:00:00:00".equalsIgnoreCase(tmp)) {
                            continue;
                        }
                        break;
                    }
                }

                // only addresses with a resolved hardware address are returned
                if (!"00:00:00:00:00:00".equalsIgnoreCase(record.name)) {
                    return record;
                }
                return null;

        }

        @Override
        public void run() {

            try {
                // A null record, whether from interruption or an unresolved hardware address, is
                // not added.
                final UploadRecord record = probe(this.address);
                synchronized (DeviceDiscoverer.this.lock) {
                    if (record != null) {
                        DeviceDiscoverer.this.devices.add(record);
                    }
                }
            } catch (final IOException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.UTILS, "DeviceDiscover", "DiscoverRunnable", e);
                synchronized (DeviceDiscoverer.this.lock) {
                }
            }
        }
    }

    /**
     * The description extra is added only for a non-empty message. Receivers should treat it as
     * optional.
     */
    public final void sendDiscoverBroadcast(boolean success, String errorMsg) {

        Intent intent = new Intent();
        intent.setAction("lorvivel_network_discover_completed");
        intent.putExtra("lorvivel_network_discover_success_flag", success);
        if (!TextUtils.isEmpty(errorMsg)) {
            intent.putExtra("lorvivel_network_discover_description", errorMsg);
        }
        context.sendBroadcast(intent);

    }

    /**
     * Starts from the all-zero address and returns it unchanged when either lookup fails. An
     * address equal to subnet goes through getHardwareAddressForIp; any other address goes through
     * the ARP lookup.
     */
    public static String resolveMacAddress(DeviceDiscoverer discoverer, String address) {

        String hardwareAddress = "00:00:00:00:00:00";
        if (discoverer.subnet.equalsIgnoreCase(address)) {

                try {
                    hardwareAddress = NetworkAddressUtils.getHardwareAddressForIp(address);
                } catch (SocketException e) {
                    Logger.logException(discoverer.context, Logger.Level.ERROR, Logger.Category.NETWORK, "DeviceDiscover", "resolveMacAddress", e);
                } catch (UnknownHostException e) {
                    Logger.logException(discoverer.context, Logger.Level.ERROR, Logger.Category.NETWORK, "DeviceDiscover", "resolveMacAddress", e);
                }

        } else {
            hardwareAddress = NetworkAddressUtils.getArpHardwareAddress(discoverer.context, address);
        }
        return hardwareAddress;
    }

}
