/*
 * Registers a session named in a posted JSON body. An OPTIONS request only gets CORS headers.
 * Otherwise the body's sessionId is matched against the sessions in the global cookie, the match
 * is added to the cache through addSessionToCache, and the handler answers with a fixed success
 * JSON. The allowed origin comes from FileRHandler.allowedOrigin, so both handlers echo the same
 * origins.
 */
package com.zoho.log360.casb.crps.routes.handlers.session;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;
import com.zoho.log360.casb.crps.util.JacksonUtil;

import java.util.Map;

import lombok.SneakyThrows;

import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_CREDENTIALS;
import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS;
import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS;
import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_TYPE;
import static io.netty.handler.codec.http.HttpHeaderNames.COOKIE;
import static io.netty.handler.codec.http.HttpHeaderValues.APPLICATION_JSON;
import static io.netty.handler.codec.http.HttpMethod.OPTIONS;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;

public class StratusUserHandler implements RouteHandler {

    private final GlobalCookieSerializer globalCookieSerializer;

    @Override
    @SneakyThrows
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse,
            Map<String, String> pathParams) {

        if (isPreFlightRequest(proxyRequest)) {
            handlePreflightRequest(proxyResponse, FileRHandler.allowedOrigin(proxyRequest));
            return;
        }

        ObjectMapper mapper = JacksonUtil.getMapper();


        Map<?, ?> stratusRequest = mapper.readValue(proxyRequest.content(), Map.class);


        // Kept as the raw JSON value and compared with the string form of each session id. A
        // numeric value never equals a String, so no session matches and orElseThrow throws
        // NoSuchElementException.
        Object sessionId = stratusRequest.get("sessionId");
        GlobalCookie globalCookie = globalCookieSerializer.deserialize(proxyRequest.header(COOKIE)).orElseThrow();

        UserSession currentSession = globalCookie.sessions().stream()
                .filter(userSession -> sessionId.equals(userSession.sessionId().toString()))
                .findFirst().orElseThrow();

        // The cache write happens only after a session in the cookie matched the id. An unknown id
        // never reaches this line.
        currentSession.addSessionToCache();

        // The success answer carries CORS origin and credentials headers so the calling page can
        // read it with cookies.
        proxyResponse
                .status(OK)
                .header(CONTENT_TYPE, APPLICATION_JSON)
                .header(ACCESS_CONTROL_ALLOW_ORIGIN, FileRHandler.allowedOrigin(proxyRequest))
                .header(ACCESS_CONTROL_ALLOW_CREDENTIALS, "true")
                .content("{\"result\" : \"success\"}");
    }

    private boolean isPreFlightRequest(FullProxyRequest proxyRequest) {
        return proxyRequest.request().method() == OPTIONS;
    }

    private void handlePreflightRequest(FullProxyResponse proxyResponse, String originHeader) {
        proxyResponse
                .header(CONTENT_LENGTH, 0)
                .header(ACCESS_CONTROL_ALLOW_ORIGIN, originHeader)
                .header(ACCESS_CONTROL_ALLOW_CREDENTIALS, "true")
                .header(ACCESS_CONTROL_ALLOW_METHODS, "POST, OPTIONS, PUT")
                .header(ACCESS_CONTROL_ALLOW_HEADERS, "Content-Type");
    }

    public StratusUserHandler(GlobalCookieSerializer globalCookieSerializer) {
        this.globalCookieSerializer = globalCookieSerializer;
    }

}
