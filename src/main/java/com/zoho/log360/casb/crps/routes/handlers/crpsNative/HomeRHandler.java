/*
 * Returns a fixed plain-text banner for the home route, leaving the status at whatever the
 * response object has by default.
 */
package com.zoho.log360.casb.crps.routes.handlers.crpsNative;

import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.util.Map;

public class HomeRHandler implements RouteHandler {

    @Override
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {
        proxyResponse.content("CASB Reverse proxy server").header(HttpHeaderNames.CONTENT_TYPE, "text/plain");
    }
    
}
