/*
 * Immutable record of a proxied session's identity attributes; when bound by Jackson, orgId and
 * zlOrgId also accept the alias property names given on them.
 */
package com.zoho.log360.casb.crps.entities;

import com.fasterxml.jackson.annotation.JsonAlias;

public record SessionIdentity(
        String instanceId,
        String displayName,
        String appName,
        String serviceProvider,
        int appReputation,
        String appCategories,
        String actor,
        @JsonAlias("_l3c_zaaid") String orgId,
        String hostId,
        @JsonAlias("_zl_orgid") String zlOrgId,
        boolean allowProxy,
        boolean isATAEnabled,
        String cdnDomain) {}
