/*
 * Checks IPRange for IPv4 and IPv6 CIDR input: the start and end of a range, membership including
 * both ends, supernet and overlap tests, rebuilding an IPv6 address from its parts, and
 * INVALID_SUBNET errors for a bad mask or a bad address.
 */
package com.zoho.logs.common.network;

import com.zoho.logs.common.exception.LogException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IPRangeTest {

    @Test
    void ipv4RangeContainsItsHostsOnly() throws Exception {
        // The host bits of the given address are cleared, so the range runs from .0 to .255; the
        // count, 2^8 = 256, comes back as a string.
        IPRange range = IPRange.getInstance("10.1.2.99/24");
        assertEquals("10.1.2.0", range.getStartIP().toString());
        assertEquals("10.1.2.255", range.getEndIP().toString());
        assertEquals("256", range.getCount());
        assertTrue(range.isIpInSubnetRange("10.1.2.77"));
        assertTrue(range.isIpInSubnetRange("10.1.2.0") && range.isIpInSubnetRange("10.1.2.255"));
        // Without a mask the range is the single address itself.
        assertTrue(IPRange.getInstance("10.1.2.3").isIpInSubnetRange("10.1.2.3"));
        assertFalse(range.isIpInSubnetRange("10.1.3.1"));
        // A /8 contains the /24, but not the other way round.
        assertTrue(IPRange.getInstance("10.0.0.0/8").isSuperNetOf(range));
        assertFalse(range.isSuperNetOf(IPRange.getInstance("10.0.0.0/8")));
    }

    @Test
    void ipv6RangeContainsItsHostsOnly() throws Exception {
        // With /32 only the first two groups are kept; the rest become 0 at the start and ffff at
        // the end, printed in uncompressed form.
        IPRange range = IPRange.getInstance("2001:db8::5/32");
        assertEquals("2001:db8:0:0:0:0:0:0", range.getStartIP().toString());
        assertEquals("2001:db8:ffff:ffff:ffff:ffff:ffff:ffff", range.getEndIP().toString());
        assertTrue(range.isIpInSubnetRange("2001:db8:ffff::1"));
        assertFalse(range.isIpInSubnetRange("2001:db9::1"));
        // The /48 lies inside the /32, and that overlap counts as a conflict.
        assertTrue(range.isConflictWithSubnetRange(IPRange.getInstance("2001:db8:1::/48")));
    }

    @Test
    void ipv6PartsRebuildTheAddress() throws Exception {
        IPv6Address ip = (IPv6Address) IPAddress.getInstance("2001:db8:1:2:3:4:5:6");
        // getIPParts and getIPAddressInstance must be inverses, giving back an equal address.
        assertEquals(ip, ip.getIPAddressInstance(ip.getIPParts()));
    }

    @Test
    void badMaskOrAddressIsInvalidSubnet() {
        // A mask of 33 is beyond IPv4's 32 bits and an octet of 300 is above 255; both must give
        // INVALID_SUBNET, the second through the overload that takes the mask as an int.
        LogException mask = assertThrows(LogException.class, () -> IPRange.getInstance("10.0.0.0/33"));
        assertEquals(LogException.LogErrorCodes.INVALID_SUBNET, mask.getErrorCode());
        LogException ip = assertThrows(LogException.class, () -> IPRange.getInstance("10.0.0.300", 8));
        assertEquals(LogException.LogErrorCodes.INVALID_SUBNET, ip.getErrorCode());
    }
}
