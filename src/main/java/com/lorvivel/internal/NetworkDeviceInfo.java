/*
 * Holds one device's network details, with placeholder defaults until each field is set, plus a
 * timestamp.
 */
package com.lorvivel.internal;

public class NetworkDeviceInfo {
    public String deviceName = "NotDefined";
    public String localAddress = "0.0.0.0";
    public String gatewayAddress = "0.0.0.0";
    public String macAddress = "00:00:00:00:00:00";
    public String dnsAddress = "0.0.0.0";
    public long timestamp;

}
