/*
 * Tells the client its session has ended by returning 401 together with the SESSION_EXPIRED error
 * page, regardless of request content.
 */
package com.zoho.log360.casb.crps.routes.handlers.crpsNative;

import com.zoho.log360.casb.crps.http.exceptions.ErrorPageDetails;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Map;

public class SessionExpiryHandler implements RouteHandler {

    @Override
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {
        proxyResponse.status(HttpResponseStatus.UNAUTHORIZED).errorResponse(ErrorPageDetails.SESSION_EXPIRED);
    }

}
