/*
 * Collects everything the access handlers need from a SAML post or redirect arriving on an access
 * route into one value. create reads the config id from the captured path values and takes the
 * form-encoded parameters from the query string on GET or from the body otherwise. It parses
 * SAMLResponse into a SamlDocument and copies its name id. It also adds the RelayState, the Cookie
 * header, the instance token header, the client address and the medium parsed from the user agent.
 */
package com.zoho.log360.casb.crps.routes.handlers.access;

import com.zoho.log360.casb.crps.entities.AccessMedium;
import com.zoho.log360.casb.crps.http.QSDecoder;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.routes.RouteParams;
import com.zoho.log360.casb.crps.routes.handlers.parser.UserAgentParser;
import com.zoho.log360.casb.crps.saml.SamlDocument;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;

public record AccessInput(String instanceToken, String configId, SamlDocument samlDoc, String relayState, String nameId, String cookie, String clientAddr, AccessMedium accessMedium) {

    private final static String SAML_RESPONSE_PARAM = "SAMLResponse";

    private final static String RELAY_STATE_PARAM = "RelayState";

    public static AccessInput create(FullProxyRequest proxyRequest, Map<String, String> pathParams) {

        // The method sets the flag passed to SamlDocument.create. SAMLResponse is read from
        // the query string for GET requests and from the body otherwise.
        boolean isGetRequest = proxyRequest.request().method().equals(HttpMethod.GET);
        // Null when the route pattern had no configId group.
        String configId = pathParams.get(RouteParams.CONFIG_ID);
        // For example, GET '/saml/idp/x/42?SAMLResponse=abc&RelayState=r' yields
        // 'SAMLResponse=abc&RelayState=r'.
        String requestContent = isGetRequest ? queryStringOf(proxyRequest.request().uri()) : proxyRequest.content();
        SamlDocument samlDoc = samlDocumentFrom(requestContent, isGetRequest);
        // A missing RelayState becomes an empty string rather than null.
        String relayState = relayStateFrom(requestContent);
        String cookie = proxyRequest.header(HttpHeaderNames.COOKIE);
        // The instance token comes from a request header named by INSTANCE_TOKEN, not from the
        // path.
        String instanceToken = proxyRequest.header(RouteParams.INSTANCE_TOKEN);
        String clientAddr = proxyRequest.clientAddr();
        AccessMedium accessMedium = accessMediumFrom(proxyRequest);
        return new AccessInput(instanceToken, configId, samlDoc, relayState, samlDoc.nameId(), cookie, clientAddr, accessMedium);
    }

    private static SamlDocument samlDocumentFrom(String requestContent, boolean isGetRequest) {
        // Content without SAMLResponse throws IllegalArgumentException, so no AccessInput is built.
        String samlResponse = new QSDecoder(requestContent, false)
                .param(SAML_RESPONSE_PARAM)
                .orElseThrow(() -> new IllegalArgumentException("SAMLResponse not found in the request body"));
        return SamlDocument.create(samlResponse, isGetRequest);
    }

    private static String relayStateFrom(String requestContent) {
        return new QSDecoder(requestContent, false)
                .param(RELAY_STATE_PARAM)
                .orElse("");
    }

    private static String queryStringOf(String uri) {
        int idx = uri.indexOf('?');
        // A URI with no '?' gives an empty query, which then fails the SAMLResponse lookup.
        return idx < 0 ? "" : uri.substring(idx + 1);
    }

    private static AccessMedium accessMediumFrom(ProxyRequest proxyRequest) {
        return UserAgentParser.getUserAgentData(proxyRequest);
    }
}
