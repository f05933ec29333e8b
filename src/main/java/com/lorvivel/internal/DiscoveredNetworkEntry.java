package com.lorvivel.internal;

import java.util.List;

/**
 * A discovered network together with the devices found on it, as uploaded in the "wifi_devices"
 * channel.
 */
public class DiscoveredNetworkEntry {
    public final DiscoveredNetwork network;
    public final List<DiscoveredDevice> devices;

    public DiscoveredNetworkEntry(DiscoveredNetwork network, List<DiscoveredDevice> devices) {
        this.network = network;
        this.devices = devices;
    }
}
