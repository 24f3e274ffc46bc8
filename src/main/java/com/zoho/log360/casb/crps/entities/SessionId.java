/*
 * Wraps an integer session ID that must have exactly the configured number of decimal digits. The
 * compact constructor checks this, so IDs parsed from text by of and IDs generated by newId obey
 * the same range. Generated IDs come from a shared SecureRandom and are redrawn until they avoid
 * the exclusion list.
 */
package com.zoho.log360.casb.crps.entities;

import com.zoho.log360.casb.crps.proxy.ProxyProps;

import java.security.SecureRandom;
import java.util.List;

import static java.lang.Integer.parseInt;
import static java.lang.String.valueOf;

public record SessionId(int id) {

    private static final ProxyProps PROXY_PROPS = ProxyProps.props();
    private static final int SESSION_ID_LEN = PROXY_PROPS.sessionIdLength();
    private static final SecureRandom RANDOM = new SecureRandom();

    public SessionId {
        if (outOfBounds(id))
            throw new IllegalArgumentException(
                    "Session ID is out of bounds. Found: %d. Expected a %s digit number".formatted(id, SESSION_ID_LEN));
    }

    private boolean outOfBounds(int id) {
        // Flooring id / 10^(len-1) leaves the leading digit. With a length of 4, 4821 gives 4 and
        // passes, 482 gives 0 and 48210 gives 48, and both are rejected.
        double normalized = Math.floor(id / Math.pow(10, SESSION_ID_LEN - 1));
        return normalized < 1 || normalized >= 10;
    }

    @Override
    public String toString() {
        return valueOf(id);
    }

    public static SessionId of(String id) {
        return new SessionId(parseInt(id));
    }

    public static SessionId newId(List<SessionId> idsToExclude) {
        return new SessionId(randomIdExcluding(idsToExclude));
    }

    private static int randomIdExcluding(List<SessionId> idsToExclude) {
        var excludedIds = idsToExclude.stream().map(SessionId::id).toList();
        var newId = randomId();
        while (excludedIds.contains(newId))
            newId = randomId();
        return newId;
    }

    private static int randomId() {
        var lowerBound = (int) Math.pow(10, SESSION_ID_LEN - 1);
        // With lowerBound 1000, nextInt(9000) adds 0..8999, so the result lies in 1000..9999,
        // exactly the range the constructor accepts.
        return lowerBound + RANDOM.nextInt(9 * lowerBound);
    }
}
