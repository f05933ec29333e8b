package com.lorvivel.internal;

/**
 * One row of lorvivel_discovered_devices: a host seen on a discovered network (same nuid and
 * timestamp as its network row).
 */
public class DiscoveredDevice {
    public String nuid;
    public long timestamp;
    public String gatewayMac;
    public String gatewayIp;
    public String dnsIp;
}
