/*
 * Looks up metadata for a region id, returning an Optional.
 */
package com.zoho.stratus.sdk.core.regions;

import java.util.Optional;

public interface RegionMetadataProvider {

    Optional<RegionMetadata> regionMetadata(String region);
}
