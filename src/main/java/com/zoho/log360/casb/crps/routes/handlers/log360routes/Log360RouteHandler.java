/*
 * Routes requests under the "/api/casb/v1/reverseproxy" prefix to an action chosen by the rest of
 * the path. handleRoute strips the query string and that prefix. processEndpoint then sends
 * "/controlpolicies" to the shared UpdateControlPolicy instance and any other path to a
 * page-not-found handler. Any exception on this path is caught in handleRoute, logged, and
 * answered as a 500 JSON error through ResponseHandler.
 */
package com.zoho.log360.casb.crps.routes.handlers.log360routes;

import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;
import com.zoho.log360.casb.crps.routes.handlers.crpsNative.PageNotFoundHandler;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log360RouteHandler implements RouteHandler {
    private static final Logger log = LoggerFactory.getLogger(Log360RouteHandler.class);
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {
        try {
            String endpoint = getEndpoint(proxyRequest.request().uri());
            processEndpoint(endpoint, proxyRequest, proxyResponse);
        } catch (Exception e) {
            // Only the exception message is logged here, without the stack trace.
            SERVER.error("Error in Log360RouteHandler: {}", e.getMessage());
            ResponseHandler.handleError(proxyResponse, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    private void processEndpoint(String endpoint, FullProxyRequest proxyRequest, FullProxyResponse proxyResponse) {
        // The match is exact and case-sensitive, so a trailing slash such as "/controlpolicies/"
        // falls to the not-found branch.
        switch (endpoint) {
            case "/controlpolicies":
                UpdateControlPolicy.getInstance().updateRequest(proxyRequest, proxyResponse);
                break;
            default:
                new PageNotFoundHandler().handleRoute(proxyRequest, proxyResponse, Map.of());
        }
    }

    /**
     * Example: "/api/casb/v1/reverseproxy/controlpolicies?x=1" loses "?x=1" and then the prefix,
     * giving "/controlpolicies". A path without the prefix is returned unchanged, and a null URI
     * gives "", which processEndpoint treats as not found.
     */
    private String getEndpoint(String fullPath) {
        return Optional.ofNullable(fullPath)
                .map(path -> {
                    int queryParamStartIndex = path.indexOf('?');
                    String pathWithoutQuery = (queryParamStartIndex != -1) ? path.substring(0, queryParamStartIndex) : path;
                    return pathWithoutQuery.startsWith("/api/casb/v1/reverseproxy")
                            ? pathWithoutQuery.substring("/api/casb/v1/reverseproxy".length())
                            : pathWithoutQuery;
                })
                .orElse("");
    }
}
