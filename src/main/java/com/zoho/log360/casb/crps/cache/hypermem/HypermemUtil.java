/*
 * Builds namespaced cache keys by joining a process-wide prefix and the caller's parts with
 * colons.
 */
package com.zoho.log360.casb.crps.cache.hypermem;

import com.zoho.log360.casb.crps.config.props.ServerProps;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HypermemUtil {

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
    private static final String DELIMITER = ":";
    /**
     * Computed once at class load; when the deployment is "CSEZ" a random 10-character
     * alphanumeric segment goes in front, so each JVM gets its own key space, otherwise the prefix
     * is the fixed "L3C:CRPS".
     */
    private static final String GLOBAL_PREFIX = (ServerProps.props().deployment().equals("CSEZ") ? RandomStringUtils.randomAlphanumeric(10) + DELIMITER : "") + "L3C:CRPS";
    
    static {
        SERVER.debug("Global Prefix generated : " + GLOBAL_PREFIX);
    }

    // Prefix constants
    public static final String CP_PREFIX = "CONTROL_POLICY";
    public static final String GEO_PREFIX = "GEO_LOCATION";
    public static final String COOKIE_PREFIX = "COOKIE";
    public static final String USER_SESSION_PREFIX = "USER_SESSION";
    public static final String DOMAIN_APP_PREFIX = "DOMAIN_APP";

    public static final String ZRP_LICENSE= "LICENSE";

    private HypermemUtil() {
    }


    /**
     * Example, outside CSEZ: getCacheKey("COOKIE", "abc") gives "L3C:CRPS:COOKIE:abc"; with no
     * arguments the result is the prefix alone.
     */
    public static String getCacheKey(final String... keys) {
        StringBuilder sb = new StringBuilder(GLOBAL_PREFIX);
        for (final String key : keys) {
            sb.append(DELIMITER).append(key);
        }
        return sb.toString();
    }


    /**
     * The trailing delimiter makes the prefix match only keys under that exact segment, so
     * "L3C:CRPS:GEO_LOCATION:" does not match keys beginning "L3C:CRPS:GEO_LOCATION_X".
     */
    public static String getCacheKeyPrefix(final String key) {
        return new StringBuilder(GLOBAL_PREFIX)
                .append(DELIMITER)
                .append(key)
                .append(DELIMITER)
                .toString();
    }
}
