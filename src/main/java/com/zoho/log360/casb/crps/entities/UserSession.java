/*
 * Couples a session ID with its identity and records the session's presence in a Hypermem cache
 * under a key built from instance ID and actor.
 */
package com.zoho.log360.casb.crps.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemUtil;

public record UserSession(SessionId sessionId, SessionIdentity sessionIdentity) {

    private static final long TIME_TO_LIVE = 60L;
    private static final HypermemClient HYPERMEM_CLIENT = HypermemClient.getInstance();

    @JsonIgnore
    public void addSessionToCache() {

        // Stores an empty value because only the key's existence is checked, with TIME_TO_LIVE of
        // 60 passed as the expiry.
        HYPERMEM_CLIENT.set(getSessionKey(sessionIdentity), "", TIME_TO_LIVE);
    }

    @JsonIgnore
    public boolean isSessionCacheAvailable() {

        return HYPERMEM_CLIENT.exists(getSessionKey(sessionIdentity));
    }

    @JsonIgnore
    private String getSessionKey(SessionIdentity sessionIdentity) {

        // The session ID is not part of the key, so sessions with the same instance and actor
        // share one cache entry.
        return HypermemUtil.getCacheKey("USER_SESSION", sessionIdentity.instanceId(), sessionIdentity.actor());
    }
}
