/*
 * Serves the refresh endpoint, checking the request in a fixed order. A non-POST request gets 405
 * before any token check, so a wrong method never reaches authorization or logging. A POST without
 * a valid bearer token is logged and gets 401. A POST with a valid token starts the catalog
 * refresh when a sync instance exists and returns 202 whether or not one does.
 */
package com.zoho.log360.casb.crps.routes.handlers.crpsNative;

import com.zoho.log360.casb.crps.controller.mcp.SecureAIControllerProps;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpGatewayCatalogSync;
import com.zoho.log360.casb.crps.routes.RouteHandler;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code POST /control/refresh} — triggers an MCP catalog refresh.
 *
 * The caller authenticates with the instance auth token passed as a bearer:
 * {@code Authorization: Bearer <instance-auth-token>}.
 *
 * The refresh is triggered via {@link McpGatewayCatalogSync#refreshNow()} and the endpoint
 * answers {@code 202 Accepted}.
 */
public class ControlRefreshHandler implements RouteHandler {

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    private static final String BEARER_PREFIX = "Bearer ";

    @Override
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {
        FullHttpRequest req = proxyRequest.request();

        if (!HttpMethod.POST.equals(req.method())) {
            proxyResponse.status(HttpResponseStatus.METHOD_NOT_ALLOWED)
                    .content("{\"message\": \"POST required\"}");
            return;
        }

        if (!isAuthorized(req.headers().get(HttpHeaderNames.AUTHORIZATION))) {
            SERVER.warn("Rejected /control/refresh: invalid or missing instance token");
            proxyResponse.status(HttpResponseStatus.UNAUTHORIZED)
                    .content("{\"message\": \"Unauthorized\"}");
            return;
        }

        // Trigger the refresh if the catalog sync is available.
        McpGatewayCatalogSync sync = McpGatewayCatalogSync.instance();
        // With no sync instance nothing is refreshed, yet the caller still receives 202 Accepted.
        if (sync != null) {
            sync.refreshNow();
        }

        proxyResponse.status(HttpResponseStatus.ACCEPTED)
                .header(HttpHeaderNames.CONTENT_TYPE, "application/json")
                .content("{\"status\": \"accepted\"}");
    }

    /** Validates {@code Authorization: Bearer <token>} against the instance auth token. */
    private static boolean isAuthorized(String authHeader) {
        if (authHeader == null) {
            return false;
        }
        // The prefix is matched without regard to case and the remainder is trimmed, so "bearer
        // abc " yields "abc"; a header without the prefix is compared whole, after trimming.
        String presented = authHeader.trim();
        if (presented.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            presented = presented.substring(BEARER_PREFIX.length()).trim();
        }
        String expected = SecureAIControllerProps.props().authToken();
        // An unset or empty configured token rejects every caller, so an empty header can never
        // match an empty expected value.
        if (expected == null || expected.isEmpty() || presented.isEmpty()) {
            return false;
        }
        // MessageDigest.isEqual compares the byte arrays without stopping at the first differing
        // byte, so the time taken does not reveal how much of the token matched; arrays of
        // different length return false.
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                presented.getBytes(StandardCharsets.UTF_8));
    }
}
