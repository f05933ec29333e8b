/*
 * Converts an IPv4 address or netmask packed into an int, lowest byte first, into dotted text and
 * a prefix length.
 */
package com.lorvivel.wifiscan.utils;

public class IpUtils {

  public static enum IpClass {
    A, B, C, D;
  }

  public static int getOctet(final int address, final IpClass ipClass) {
    // Shifts by ordinal times 8, so A is bits 0-7 and D bits 24-31; e.g. 0x0101A8C0 gives A=192,
    // B=168, C=1, D=1, formatted as 192.168.1.1.
    return (address >> ipClass.ordinal() * 8) & 0xFF;
  }

  public static String formatAddress(final int address) {
    return getOctet(address, IpClass.A) + "."
        + getOctet(address, IpClass.B) + "."
        + getOctet(address, IpClass.C) + "."
        + getOctet(address, IpClass.D) ;
  }

  // Derives the prefix length from the netmask; defaults to /24.
  public static int getPrefixLength(final int subnetRaw){
    int octet = getOctet(subnetRaw, IpClass.D);
    int prefixLength = 24;
    if (octet != 0) {
      switch (octet) {
        case 224:
          prefixLength = 27;
          break;
        case 192:
          prefixLength = 26;
          break;
        case 128:
          prefixLength = 25;
          break;
        case 254:
          prefixLength = 31;
          break;
        case 240:
          prefixLength = 28;
          break;
        case 248:
          prefixLength = 29;
          break;
        case 252:
          prefixLength = 30;
          break;
      }
    } else if (subnetRaw != 0) {
      prefixLength = Integer.bitCount(subnetRaw);
    }
    return prefixLength;
  }

}
