/*
 * Checks that the region provider resolves each Region constant, looked up by its lower-case name,
 * to metadata with both a stratus and an accounts service, that local resolves to a localhost host
 * with a port, and that an unknown name gives an empty result.
 */
package com.zoho.stratus.sdk.core.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.stratus.sdk.Region;
import org.junit.jupiter.api.Test;

class RegionMetadataProviderImplTest {

    @Test
    void everyRegionHasStorageAndAccountsServices() {
        RegionMetadataProviderImpl provider = new RegionMetadataProviderImpl();
        for (Region region : Region.values()) {
            // A constant X is looked up as "x"; orElseThrow fails the test at once if any constant
            // has no metadata.
            RegionMetadata metadata = provider.regionMetadata(region.name().toLowerCase()).orElseThrow();
            // The region name is the failure message, so a failed assertion names the region that
            // lacks the service.
            assertTrue(metadata.getService("stratus").isPresent(), region.name());
            assertTrue(metadata.getService("accounts").isPresent(), region.name());
        }
        Service local = provider.regionMetadata("local").orElseThrow().getService("stratus").orElseThrow();
        assertEquals("stratus.localhost:18100", local.getVirtualHostName());
        assertFalse(provider.regionMetadata("nowhere").isPresent());
    }
}
