/*
 * Serves requests typed as ROUTE. The first route in the router whose matcher accepts the request
 * URI handles it with that route's params. If no route matches, the default handler runs with an
 * empty params map. Handlers write into a response created up front, which is then returned.
 */
package com.zoho.log360.casb.crps.strategies.request;

import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.RequestType;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RoutingStrategy;
import com.zoho.log360.casb.crps.routes.Router;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyRoutingStrategy implements RoutingStrategy {
    private static final Logger log = LoggerFactory.getLogger(ProxyRoutingStrategy.class);
    private final Router router;

    @Override
    public FullProxyResponse executeForContent(FullProxyRequest proxyRequest) throws Exception {
        FullProxyResponse proxyResponse = new FullProxyResponse(proxyRequest.ctx());

        // Route order matters: when two routes match the same URI, only the earlier one runs.
        router.routes().stream()
                .filter(r -> r.matches(proxyRequest.request().uri()))
                .findFirst()
                .ifPresentOrElse(
                        route -> route.handler().handleRoute(proxyRequest, proxyResponse, route.params()),
                        () -> router.defaultHandler().handleRoute(proxyRequest, proxyResponse, Collections.emptyMap())
                );

        return proxyResponse;
    }

    @Override
    public boolean willExecuteStrategy(ProxyRequest proxyRequest) {
        // Requests of any other type make this false.
        return proxyRequest.type() == RequestType.ROUTE;
    }

    /**
     * This constructor is package-private, so only code in this package can build one.
     */
    ProxyRoutingStrategy(Router router) {
        this.router = router;
    }
}
