/*
 * Builds the Router that dispatches proxy requests, picking one of two route tables by the process
 * role. The default table covers the SAML access endpoints, injected scripts, alert and redirect
 * pages, blacklisted domains, the Log360 API prefix, status pages, instance token update and
 * health. The MCP table keeps only home, source maps, the API prefix, a control refresh path and
 * the root redirect. Both tables send unmatched paths to PageNotFoundHandler, and only the default
 * table hands the four stored collaborators to handlers.
 */
package com.zoho.log360.casb.crps.routes;

import static com.zoho.log360.casb.crps.routes.RouterPaths.*;

import com.zoho.log360.casb.crps.config.role.RoleHandler;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.routes.handlers.access.AccessRHandler;
import com.zoho.log360.casb.crps.routes.handlers.access.AccessRequestRHandler;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.ControlRefreshHandler;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.EmptyResponseHandler;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.HealthHandler;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.HomeRHandler;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.InstanceTokenHandler;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.PageNotFoundHandler;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.RedirectHome;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.SessionExpiryHandler;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.UnsupportedApplicationHandler;
import com.zoho.log360.casb.crps.routes.handlers.log360routes.Log360RouteHandler;
import com.zoho.log360.casb.crps.routes.handlers.resource.BlacklistedDomainHandler;
import com.zoho.log360.casb.crps.routes.handlers.resource.CustomAlertHandler;
import com.zoho.log360.casb.crps.routes.handlers.resource.WindowModHandler;
import com.zoho.log360.casb.crps.routes.handlers.resource.WindowOpenRedirectHandler;
import com.zoho.log360.casb.crps.routes.handlers.resource.WorkerModHandler;
import com.zoho.log360.casb.crps.routes.handlers.session.FileRHandler;
import com.zoho.log360.casb.crps.routes.handlers.session.StratusUserHandler;

public class RouterCreator {

    private final CasbController casbController;

    private final GeoLocator geoLocator;

    private final GlobalCookieSerializer globalCookieSerializer;

    private final OrgCookieSerializer orgCookieSerializer;

    // The MCP role gets a reduced set of routes; every other role gets the default set.
    public Router create() {
        return RoleHandler.isMCPRole() ? createMcpRouter() : createDefaultRouter();
    }

    /**
     * SP_INITIATED holds '/saml/idp' and leads to AccessRequestRHandler, while IDP_INITIATED holds
     * '/saml/sp' and leads to AccessRHandler; each pattern ends in ':configId', so
     * '/saml/idp/a/b/42' matches and captures configId = '42'.
     */
    private Router createDefaultRouter() {
        // Every pattern is matched against the whole path without its query. So '/' fits only the
        // bare root, '^.+\.map$' fits any path ending in '.map', and the API prefix with '/.*'
        // fits '/api/casb/v1/reverseproxy/x' but not the prefix alone.
        return
                new Router()
                        .add(Route.create(RouterPaths.CRPS_HOME, new HomeRHandler()))
                        .add(Route.create(SP_INITIATED + "/.*/:%s".formatted(RouteParams.CONFIG_ID), new AccessRequestRHandler(casbController)))
                        .add(Route.create(IDP_INITIATED + "/.*/:%s".formatted(RouteParams.CONFIG_ID), new AccessRHandler(casbController, geoLocator, globalCookieSerializer, orgCookieSerializer)))

                        .add(Route.create("^.+\\.map$", new EmptyResponseHandler()))

                        .add(Route.create(CLIENT_POLICY_CHECK, new FileRHandler(globalCookieSerializer, orgCookieSerializer)))
                        .add(Route.create(USER_SESSION_MANAGER_ROUTE_PATH, new StratusUserHandler(globalCookieSerializer)))
                        .add(Route.create(WORKER_MOD_PATH, new WorkerModHandler()))
                        .add(Route.create(WINDOW_MOD_PATH, new WindowModHandler()))
                        .add(Route.create(CUSTOM_ALERT_HTML_PATH, new CustomAlertHandler()))
                        .add(Route.create(WINDOW_OPEN_REDIRECT_PATH, new WindowOpenRedirectHandler(globalCookieSerializer)))
                        .add(Route.create(BLACKLISTED_DOMAINS_PATH, new BlacklistedDomainHandler()))

                        .add(Route.create(LOG360_API_BASE_PATH + "/.*", new Log360RouteHandler()))

                        .add(Route.create("/", new RedirectHome()))
                        .add(Route.create(UNSUPPORTED_APP_PATH, new UnsupportedApplicationHandler()))
                        .add(Route.create(SESSION_EXPIRED_PATH, new SessionExpiryHandler()))
                        .add(Route.create("/update-instance-token", new InstanceTokenHandler()))
                        .add(Route.create(HEALTH_HANDLER_PATH, new HealthHandler()))
                        .noMatch(new PageNotFoundHandler());
    }

    /**
     * Uses none of the injected collaborators and adds '/control/refresh', which the default table
     * lacks; paths such as the SAML and health routes fall through to PageNotFoundHandler here.
     */
    private Router createMcpRouter() {
       return
               new Router()
                       .add(Route.create(RouterPaths.CRPS_HOME, new HomeRHandler()))

                       .add(Route.create("^.+\\.map$", new EmptyResponseHandler()))

                       .add(Route.create(LOG360_API_BASE_PATH + "/.*", new Log360RouteHandler()))
                       .add(Route.create("/control/refresh", new ControlRefreshHandler()))

                       .add(Route.create("/", new RedirectHome()))
                       .noMatch(new PageNotFoundHandler());
    }

    /**
     * Stores the collaborators that the default table passes to its access, policy-check, session
     * and redirect handlers.
     */
    public RouterCreator(CasbController casbController, GeoLocator geoLocator, GlobalCookieSerializer globalCookieSerializer, OrgCookieSerializer orgCookieSerializer) {
        this.casbController = casbController;
        this.geoLocator = geoLocator;
        this.globalCookieSerializer = globalCookieSerializer;
        this.orgCookieSerializer = orgCookieSerializer;
    }

    // Constructor without dependencies
    public RouterCreator() {
        // With these nulls, create() under a non-MCP role builds handlers holding null
        // dependencies; the MCP table needs none of them.
        this.casbController = null;
        this.geoLocator = null;
        this.globalCookieSerializer = null;
        this.orgCookieSerializer = null;
    }
}
