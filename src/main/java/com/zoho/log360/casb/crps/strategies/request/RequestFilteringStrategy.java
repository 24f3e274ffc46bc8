/*
 * Request-side filtering strategy that binds the shared CommonFilteringStrategy to ProxyRequest
 * and FullProxyRequest and passes it the given filters; its package-private constructor leaves
 * creation to this package.
 */
package com.zoho.log360.casb.crps.strategies.request;

import com.zoho.log360.casb.crps.filters.Filters;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.strategies.CommonFilteringStrategy;

public class RequestFilteringStrategy extends CommonFilteringStrategy<ProxyRequest, FullProxyRequest> {
    RequestFilteringStrategy(final Filters<ProxyRequest, FullProxyRequest> filters) {
        super(filters);
    }
}
