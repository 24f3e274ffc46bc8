/*
 * Callback for a matched route, receiving the request, the response to fill and the route's
 * captured path values.
 */
package com.zoho.log360.casb.crps.routes;

import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;

import java.util.Map;

public interface RouteHandler {

    void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> params);

}
