/*
 * Holds one application's entry from the managed apps config as Jackson maps it: a name, the
 * domain patterns allowed and blocked for it, and its child applications. The constructor copies
 * each list into an unmodifiable list and turns a missing or null list into an empty one. As a
 * result, the getters never return null lists, and later changes to the caller's lists do not show
 * through.
 */
package com.zoho.log360.casb.crps.filters.managedapps;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.log360.casb.crps.ata.webroot.domain.DomainInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManagedApps {
    private final String name;
    private final List<String> whitelistedDomains;
    private final List<String> blacklistedDomains;
    private final List<DomainInfo> childApplications;

    @JsonCreator
    public ManagedApps(@JsonProperty("name") String name,
            @JsonProperty("whitelistedDomains") List<String> whitelistedDomains,
            @JsonProperty("blacklistedDomains") List<String> blacklistedDomains,
            @JsonProperty("childApplications") List<DomainInfo> childApplications) {
        this.name = name;
        // A config entry without a "whitelistedDomains" key gets an empty list, so the matcher
        // built from it matches nothing.
        this.whitelistedDomains = whitelistedDomains != null
                ? Collections.unmodifiableList(new ArrayList<>(whitelistedDomains))
                : Collections.emptyList();
        this.blacklistedDomains = blacklistedDomains != null
                ? Collections.unmodifiableList(new ArrayList<>(blacklistedDomains))
                : Collections.emptyList();
        this.childApplications = childApplications != null
                ? Collections.unmodifiableList(new ArrayList<>(childApplications))
                : Collections.emptyList();
    }

    public String getName() {
        return name;
    }

    public List<String> getWhitelistedDomains() {
        return whitelistedDomains;
    }

    public List<String> getBlacklistedDomains() {
        return blacklistedDomains;
    }

    public List<DomainInfo> getChildApplications() {
        return childApplications;
    }
}
