/*
 * Immutable result of a domain lookup: the feed's app name, its category and its reputation. The
 * Jackson annotations map appName to the JSON name feedAppName in both directions, so a value
 * serialised by Jackson can be rebuilt through this constructor.
 */
package com.zoho.log360.casb.crps.ata.webroot.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DomainInfo {
    private final String appName;
    private final String category;
    private final int appReputation;

    @JsonCreator
    public DomainInfo(
            @JsonProperty("feedAppName") String appName,
            @JsonProperty("category") String category,
            @JsonProperty("appReputation") int appReputation) {
        this.appName = appName;
        this.category = category;
        this.appReputation = appReputation;
    }

    @JsonProperty("feedAppName")
    public String getAppName() {
        return appName;
    }

    public String getCategory() {
        return category;
    }

    public int getAppReputation() {
        return appReputation;
    }
}
