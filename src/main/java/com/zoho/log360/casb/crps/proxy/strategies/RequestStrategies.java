/*
 * Immutable bundle that carries the five request-side strategies together. The filtering and
 * modification members take a ProxyRequest in their header and decider calls and a
 * FullProxyRequest in their content calls. Authentication works on headers only, and routing turns
 * a full request into a full response.
 */
package com.zoho.log360.casb.crps.proxy.strategies;

import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.specific.AuthenticationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.FilteringStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ModificationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RoutingStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;

public record RequestStrategies(
    TransactionStrategy transactionStrategy,
    AuthenticationStrategy authenticationStrategy,
    RoutingStrategy routingStrategy,
    FilteringStrategy<ProxyRequest, FullProxyRequest> filteringStrategy,
    ModificationStrategy<ProxyRequest, FullProxyRequest> modificationStrategy) {
}
