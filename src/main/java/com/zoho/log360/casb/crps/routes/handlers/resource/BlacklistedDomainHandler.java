/*
 * Serves the managed-apps blacklist as JSON from ManagedAppsCache. The response can be read from
 * any origin and tells caches to revalidate.
 */
package com.zoho.log360.casb.crps.routes.handlers.resource;

import com.zoho.log360.casb.crps.filters.managedapps.ManagedAppsCache;
import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderValues;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Map;

public class BlacklistedDomainHandler implements RouteHandler {

    @Override
    public void handleRoute(final FullProxyRequest proxyRequest, final FullProxyResponse proxyResponse, final Map<String, String> pathParams) {
        proxyResponse.header(HttpHeaderNames.CONTENT_TYPE, ExtendedHttpHeaderValues.APPLICATION_JSON)
                     .header(HttpHeaderNames.CACHE_CONTROL, HttpHeaderValues.MUST_REVALIDATE)
                     .header(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*")
                     .status(HttpResponseStatus.OK)
                     .content(ManagedAppsCache.getBlacklistJson());
    }
}
