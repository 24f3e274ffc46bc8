/*
 * Converts an IPv4 address between dotted text and one long, packing the four octets high-first.
 */
package com.zoho.log360.casb.crps.util;

public class IPAddressFormat {
    private long ip;

    public IPAddressFormat(String dottedNotation) {
        String[] ipAddressInArray = dottedNotation.split("\\.");

        for (int x = 3; x >= 0; x--) {
            long ipPart = Long.parseLong(ipAddressInArray[3 - x]);
            ip |= ipPart << (x << 3);
        }
    }

    public IPAddressFormat(long decimalValue) {
        this.ip = decimalValue;
    }

    public long getDecimal() {
        return ip;
    }

    public String getDottedNotation() {
        return String.format("%s.%s.%s.%s",
                (ip >>> 24),
                (ip & 0x00FFFFFF) >>> 16,
                (ip & 0x0000FFFF) >>> 8,
                ip & 0x000000FF);
    }
}
