/*
 * Immutable bundle of the three response-side strategies. Filtering and modification take a
 * ProxyResponse in their header and decider calls and a FullProxyResponse in their content calls.
 * The inspection strategy's content call takes a ProxyResponse instead.
 */
package com.zoho.log360.casb.crps.proxy.strategies;

import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.specific.FilteringStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.InspectionStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ModificationStrategy;

public record ResponseStrategies(
    FilteringStrategy<ProxyResponse, FullProxyResponse> filteringStrategy,
    ModificationStrategy<ProxyResponse, FullProxyResponse> modificationStrategy,
    InspectionStrategy<ProxyResponse, FullProxyResponse> inspectionStrategy) {

}
