/*
 * Read-only view of one region: its id, top-level domain, services and replica support.
 */
package com.zoho.stratus.sdk.core.regions;

import java.util.Collection;
import java.util.Optional;

public interface RegionMetadata {

    String getId();

    String getTopLevelDomain();

    Collection<Service> getServices();

    Optional<Service> getService(String serviceName);

    boolean hasReplica();

}
