/*
 * Static helpers convert between dotted IPv4 strings and numbers, check whether a Wi-Fi access
 * point is already recorded, and look up MAC addresses. ipToNetworkAddress and longToIpString
 * treat the first octet as the most significant byte, while intToIpString reads the lowest byte
 * first. One MAC lookup scans the kernel ARP table and the other asks the local network interface;
 * both return "00:00:00:00:00:00" when nothing is found.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.os.Build;

import com.lorvivel.android.utils.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkAddressUtils {

    public static long ipToNetworkAddress(String ip) {
        String[] four = ip.split("\\.");

        long address;
        int out = Integer.parseInt(four[0]) * 16777216 +
                Integer.parseInt(four[1]) * 65536 +
                Integer.parseInt(four[2]) * 256 +
                Integer.parseInt(four[3]);

        // zero the last byte
        out = (out >> 8) << 8;

        // convert to long
        address = (long) out;

        // first host address of the network
        address = address + 1;

        return address;
    }

    public static String intToIpString(int i) {
        String out = "";

        for (int k = 0; k < 4; k++) {
            out += ((i >> k * 8) & 0xFF) + ".";
        }

        // Drops the trailing dot.
        return out.substring(0, out.length() - 1);
    }

    /**
     * A null WAP counts as new. Otherwise the point is new only if the stored string does not
     * contain it as a substring. Any Throwable, such as a null stored string, is logged and yields
     * false.
     */
    public static boolean isNewWifiNetwork(Context context, String WAP) {
        try {
            String wifiDevicesStr = SecurePreferences.getInstance(context.getApplicationContext()).getWifiDevices();
            if (WAP == null) {
                return true;
            }
            return !wifiDevicesStr.contains(WAP);
        } catch (Throwable e) {
            Logger.logException(context,
                    Logger.Level.DEBUG,
                    Logger.Category.UTILS,
                    "NetworkUtils",
                    "isNewWifiNetwork",
                    e);
        }
        return false;
    }

    public static String longToIpString(long address) {
        String out = "";

        for (int k = 3; k > -1; k--) {
            out += ((address >> k * 8) & 0xFF) + ".";
        }

        return out.substring(0, out.length() - 1);
    }


    /**
     * The ARP file is read only below Android Q. From Q on, and when ip is null or no line
     * matches, the all-zero address comes back.
     */
    public static String getArpHardwareAddress(Context context, String ip) {
        BufferedReader reader = null;
        String mac = "00:00:00:00:00:00";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                if (ip == null) {
                    Logger.log(context, Logger.Level.DEBUG, Logger.Category.UTILS, Logger.Type.NETWORK, "NetworkUtils", "getHardwareAddress", "IP is null");
                } else {
                    String dup = ip.replace(".", "\\.");
                    String regex = String.format("^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$", dup);
                    Pattern pattern = Pattern.compile(regex);
                    reader = new BufferedReader(new FileReader("/proc/net/arp"), 8192);

                    String line;
                    while ((line = reader.readLine()) != null) {
                        Matcher matcher = pattern.matcher(line);
                        // The first matching line wins.
                        if (matcher.matches()) {
                            mac = matcher.group(1);
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                Logger.logException(context, Logger.Level.DEBUG, Logger.Category.UTILS, "NetworkUtils", "getHardwareAddress", e);
            } finally {
                // The reader is closed on every path, and a failure while closing is only logged.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.logException(context, Logger.Level.DEBUG, Logger.Category.UTILS, "NetworkUtils", "getHardwareAddress", e);
                    }
                }
            }
        }
        return mac;
    }


    /**
     * Resolves ip, finds the local interface bound to it and formats its hardware bytes. Any
     * Throwable along the way leaves the all-zero result.
     */
    public static String getHardwareAddressForIp(String ip) throws SocketException, UnknownHostException {
        // hardware address of the local interface bound to the given IP
        String hardwareAddress = "00:00:00:00:00:00";
        try {
            InetAddress inetAddress = InetAddress.getByName(ip);
            if (inetAddress != null) {
                NetworkInterface network = NetworkInterface.getByInetAddress(inetAddress);
                if (network != null) {
                    byte[] hardwareAddressArray = network.getHardwareAddress();
                    if (hardwareAddressArray == null) {
                        return "00:00:00:00:00:00";
                    } else {
                        StringBuilder addressString = new StringBuilder();
                        for (byte addressByte : hardwareAddressArray) {
                            String hex = Integer.toHexString(addressByte & 0xFF);
                            // Pads each byte to two lowercase hex digits, so 0x0A,0xFF becomes
                            // "0a:ff".
                            hex = hex.length() == 1 ? "0" + hex : hex;
                            addressString.append(hex).append(":");
                        }

                        // Removes the trailing colon; an empty byte array yields an empty string.
                        if (addressString.length() > 0) {
                            addressString.deleteCharAt(addressString.length() - 1);
                        }

                        hardwareAddress = addressString.toString();
                    }
                }
            }
        } catch (Throwable e) {
        }
        return hardwareAddress;
    }


}
