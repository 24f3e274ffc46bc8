/*
 * Top-level object of the managed apps config file as Jackson reads it, holding the list under
 * "applications". A missing or null list becomes an unmodifiable empty list, so the loop in
 * loadFromFile simply runs zero times.
 */
package com.zoho.log360.casb.crps.filters.managedapps;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManagedAppsContainer {
    private final List<ManagedApps> applications;

    @JsonCreator
    public ManagedAppsContainer(
            @JsonProperty("applications") List<ManagedApps> applications) {
        this.applications = applications != null
                ? Collections.unmodifiableList(new ArrayList<>(applications))
                : Collections.emptyList();
    }

    public List<ManagedApps> getApplications() {
        return applications;
    }
}
