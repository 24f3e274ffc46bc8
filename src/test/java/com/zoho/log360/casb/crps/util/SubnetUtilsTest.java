/*
 * Checks SubnetUtils ranges: with an inclusive host count the low and high ends are the network
 * and broadcast addresses themselves, and without it those two are left out.
 */
package com.zoho.log360.casb.crps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SubnetUtilsTest {

    @Test
    void inclusiveRangeOfA24AndA32() {
        SubnetUtils subnet = new SubnetUtils("192.168.1.77/24");
        subnet.setInclusiveHostCount(true);
        SubnetUtils.SubnetInfo info = subnet.getInfo();
        assertEquals("192.168.1.0", info.getLowAddress());
        assertEquals("192.168.1.255", info.getHighAddress());
        // asInteger reads the dotted form as an unsigned 32-bit value: 192·16777216 + 168·65536 +
        // 1·256 + 0 = 3232235776, and the high end adds 255 to give 3232236031. Both exceed the
        // int range, hence long.
        assertEquals(3232235776L, info.asInteger(info.getLowAddress()));
        assertEquals(3232236031L, info.asInteger(info.getHighAddress()));

        // A /32 holds a single address, which is both ends when the count is inclusive.
        SubnetUtils host = new SubnetUtils("203.0.113.7/32");
        host.setInclusiveHostCount(true);
        assertEquals("203.0.113.7", host.getInfo().getLowAddress());
        assertEquals("203.0.113.7", host.getInfo().getHighAddress());
    }

    @Test
    void exclusiveRangeLeavesOutNetworkAndBroadcast() {
        // A /30 spans four addresses, .0 to .3; the default exclusive count drops .0 and .3,
        // leaving .1 and .2.
        SubnetUtils.SubnetInfo info = new SubnetUtils("10.0.0.0/30").getInfo();
        assertEquals("10.0.0.1", info.getLowAddress());
        assertEquals("10.0.0.2", info.getHighAddress());
    }
}
