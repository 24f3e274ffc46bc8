/*
 * The constructor splits the CIDR text at '/', checks that the prefix lies from 0 to 32, and
 * stores the network and broadcast addresses as unsigned 32-bit values in longs. SubnetInfo is an
 * inner class that reads those fields and the inclusive flag each time it is asked, so changing
 * the flag after getInfo still changes its answers. It turns the two ends into dotted text through
 * IPAddressFormat.
 */
package com.zoho.log360.casb.crps.util;

/**
 * An IPv4 subnet in CIDR notation, e.g. 192.168.1.0/24, and the range of addresses it holds.
 */
public class SubnetUtils {

    private final long network;
    private final long broadcast;
    private boolean inclusiveHostCount;

    public SubnetUtils(String cidr) {
        int slash = cidr.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("Not a CIDR notation: " + cidr);
        }
        int prefix = Integer.parseInt(cidr.substring(slash + 1).trim());
        if (prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("Not a CIDR notation: " + cidr);
        }
        long address = new IPAddressFormat(cidr.substring(0, slash).trim()).getDecimal();
        // e.g. for /24, 0xFFFFFFFF shifted left by 8 and cut to 32 bits is 0xFFFFFF00; prefix 0
        // gives an all-zero mask, so every address lies in the subnet.
        long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        this.network = address & mask;
        this.broadcast = network | (~mask & 0xFFFFFFFFL);
    }

    /** Whether the network and broadcast addresses count as usable hosts. */
    public void setInclusiveHostCount(boolean inclusiveHostCount) {
        this.inclusiveHostCount = inclusiveHostCount;
    }

    public SubnetInfo getInfo() {
        return new SubnetInfo();
    }

    public final class SubnetInfo {

        private SubnetInfo() {
        }

        public String getLowAddress() {
            boolean excludeEnds = !inclusiveHostCount && broadcast - network > 1;
            return new IPAddressFormat(excludeEnds ? network + 1 : network).getDottedNotation();
        }

        public String getHighAddress() {
            boolean excludeEnds = !inclusiveHostCount && broadcast - network > 1;
            return new IPAddressFormat(excludeEnds ? broadcast - 1 : broadcast).getDottedNotation();
        }

        /** The dotted address as its unsigned decimal value, e.g. 3232235776 for 192.168.1.0. */
        public long asInteger(String address) {
            return new IPAddressFormat(address).getDecimal();
        }
    }
}
