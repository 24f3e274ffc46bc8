/*
 * Loads all region metadata once, at construction, and answers lookups from that map; an unknown
 * or null id gives an empty Optional.
 */
package com.zoho.stratus.sdk.core.regions;

import java.util.Map;
import java.util.Optional;

public class RegionMetadataProviderImpl implements RegionMetadataProvider {

    private final Map<String, ZohoRegion> regions;

    public RegionMetadataProviderImpl() {
        this.regions = MetadataLoader.readSdkMetadata();
    }

    @Override
    public Optional<RegionMetadata> regionMetadata(final String region) {
        return Optional.ofNullable(this.regions.get(region));
    }
}
