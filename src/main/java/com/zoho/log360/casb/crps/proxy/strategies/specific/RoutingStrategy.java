/*
 * Combines a decider on a ProxyRequest with a content step that turns a FullProxyRequest into a
 * FullProxyResponse.
 */
package com.zoho.log360.casb.crps.proxy.strategies.specific;

import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.ContentStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.HeaderStrategyDecider;

public interface RoutingStrategy extends
    ContentStrategy<FullProxyRequest, FullProxyResponse>,
    HeaderStrategyDecider<ProxyRequest> {

}
