package com.lorvivel.internal;

/**
 * One row of lorvivel_discovered_networks: a network found by network discovery, keyed by its
 * nuid and the discovery's timestamp.
 */
public class DiscoveredNetwork {
    public String nuid;
    public long timestamp;
    public String gatewayIp;
    public String ipAddress;
    public String gatewayMac;
    public String dnsIp;
}
