/*
 * With no licence present, the product is expected to be unregistered, not enterprise even for the
 * name Enterprise, without premium support, and without a licence ID for in or jp.
 */
package com.zoho.za.communityclient.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CommunityUtilTest {

    @Test
    void withoutLicenceTheProductIsFreeAndUnregistered() {
        assertFalse(CommunityUtil.isRegisteredEdition());
        assertFalse(CommunityUtil.isEnterpriseEdition("Enterprise"));
        assertFalse(CommunityUtil.hasPremiumSupport());
        assertNull(CommunityUtil.getLicenseID("in"));
        assertNull(CommunityUtil.getLicenseID("jp"));
    }
}
