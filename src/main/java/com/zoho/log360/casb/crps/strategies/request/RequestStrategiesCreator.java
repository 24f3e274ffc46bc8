/*
 * Wires the proxy's request-side strategies from injected collaborators. create() builds a new
 * transaction, authentication, routing, filtering and modification strategy on each call and
 * bundles them into a RequestStrategies. The transaction strategy gets the audit logger, both
 * cookie serializers and the geolocator; authentication gets the CASB controller, and routing gets
 * the router. The constructor only stores its arguments, so none of them is checked for null until
 * a strategy uses it.
 */
package com.zoho.log360.casb.crps.strategies.request;

import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.filters.Filters;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.logger.audit.AuditLogger;
import com.zoho.log360.casb.crps.modifiers.Modifiers;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.routes.Router;

public class RequestStrategiesCreator {
    private final Router router;
    private final Filters<ProxyRequest, FullProxyRequest> filters;
    private final Modifiers<ProxyRequest, FullProxyRequest> modifiers;
    private final AuditLogger auditLogger;
    private final GlobalCookieSerializer globalCookieSerializer;
    private final OrgCookieSerializer orgCookieSerializer;
    private final GeoLocator geoLocator;
    private final CasbController casbController;

    /**
     * Each call returns fresh strategy objects that share the same collaborators. The argument
     * order has to match the RequestStrategies constructor, which takes transaction,
     * authentication, routing, filtering and modification in that order.
     */
    public RequestStrategies create() {
        final var proxyRequestTransactionStrategy = new ProxyTransactionStrategy(auditLogger, globalCookieSerializer, orgCookieSerializer, geoLocator);
        final var proxyRequestAuthenticationStrategy = new ProxyAuthenticationStrategy(casbController);
        final var proxyRequestRoutingStrategy = new ProxyRoutingStrategy(router);
        final var requestFilteringStrategy = new RequestFilteringStrategy(filters);
        final var requestModificationStrategy = new RequestModificationStrategy(modifiers);
        return new RequestStrategies(proxyRequestTransactionStrategy, proxyRequestAuthenticationStrategy, proxyRequestRoutingStrategy, requestFilteringStrategy, requestModificationStrategy);
    }

    public RequestStrategiesCreator(
        final Router router,
        final Filters<ProxyRequest, FullProxyRequest> filters,
        final Modifiers<ProxyRequest, FullProxyRequest> modifiers,
        final AuditLogger auditLogger,
        final GlobalCookieSerializer globalCookieSerializer,
        final OrgCookieSerializer orgCookieSerializer,
        final GeoLocator geoLocator,
        final CasbController casbController
    ) {
        this.router = router;
        this.filters = filters;
        this.modifiers = modifiers;
        this.auditLogger = auditLogger;
        this.globalCookieSerializer = globalCookieSerializer;
        this.orgCookieSerializer = orgCookieSerializer;
        this.geoLocator = geoLocator;
        this.casbController = casbController;
    }
}
