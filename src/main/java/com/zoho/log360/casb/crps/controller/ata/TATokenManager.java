/*
 * Caches one process-wide access token with its expiry. Both methods are synchronized on the
 * class, and null is returned once the clock passes the expiry.
 */
package com.zoho.log360.casb.crps.controller.ata;

import com.zoho.log360.casb.crps.controller.responses.TATokenInfo;

public class TATokenManager {

    private static long tokenValidUpto;
    private static String accessToken;

    public synchronized static String getAccessToken() {
        return accessToken != null && System.currentTimeMillis() <= tokenValidUpto ? accessToken : null;
    }

    public synchronized static void updateAccessToken(TATokenInfo tokenInfo) {
        accessToken = tokenInfo.accessToken();
        // ttl is added to milliseconds, so a ttl of 3600000 keeps the token for one hour.
        tokenValidUpto = System.currentTimeMillis() + tokenInfo.ttl();
    }
}
