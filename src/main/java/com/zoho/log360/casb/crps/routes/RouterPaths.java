/*
 * Path constants for the routes built by RouterCreator, plus the home and SAML prefixes grouped in
 * NON_SESSION_ROUTES.
 */
package com.zoho.log360.casb.crps.routes;

import java.util.List;

public class RouterPaths {

    public static final String CRPS_HOME = "/crps-home";

    public static final String IDP_INITIATED = "/saml/sp";

    public static final String SP_INITIATED = "/saml/idp";

    public static final String CLIENT_POLICY_CHECK = "/ensurePolicyAdherence";

    public static final String WORKER_MOD_PATH = "/log360/casb/crps/workerMod.js";

    public static final String WINDOW_MOD_PATH = "/log360/casb/crps/windowMod.js";

    public static final String BLACKLISTED_DOMAINS_PATH = "/log360/casb/crps/blacklistedDomains";

    public static final String USER_SESSION_MANAGER_ROUTE_PATH = "/log360/casb/crps/addUserIdentity";

    /**
     * RouterCreator appends '/.*', so only paths below this prefix reach the Log360 handler.
     */
    public static final String LOG360_API_BASE_PATH = "/api/casb/v1/reverseproxy";

    public static final String UNSUPPORTED_APP_PATH = "/unsupported-app";

    public static final String SESSION_EXPIRED_PATH = "/session-expired";

    public static final String CUSTOM_ALERT_HTML_PATH = "/log360/casb/crps/customAlert";

    public static final String WINDOW_OPEN_REDIRECT_PATH = "/log360/casb/crps/openUrl";

    public static final String HEALTH_HANDLER_PATH = "/_app/health";

    public static final List<String> NON_SESSION_ROUTES = List.of(
            CRPS_HOME, IDP_INITIATED, SP_INITIATED
    );
}
