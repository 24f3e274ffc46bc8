/*
 * Collects the inputs of an access request into one record: the instance token from the encapiKey
 * header, the config id from the path parameters, and the SAML document and relay state. The last
 * two are decoded from the query string of a GET request or from the body of any other method, and
 * a missing parameter fails creation with IllegalArgumentException.
 */
package com.zoho.log360.casb.crps.routes.handlers.access;

import com.zoho.log360.casb.crps.http.QSDecoder;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.saml.SamlDocument;

import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;

public record AccessRequestInput(
        String instanceToken,
        String configId,
        SamlDocument samlDoc,
        String relayState
) {

    private static final String SAML_REQUEST_PARAM = "SAMLRequest";
    private static final String RELAY_STATE_PARAM = "RelayState";

    /**
     * Builds every component eagerly, so a request that lacks SAMLRequest or RelayState fails
     * here.
     */
    public static AccessRequestInput create(FullProxyRequest proxyRequest, Map<String, String> pathParams) {
        return new AccessRequestInput(
                proxyRequest.header("encapiKey"),
                pathParams.get("configId"),
                samlDocumentFrom(proxyRequest),
                relayStateFrom(proxyRequest)
        );
    }

    private static SamlDocument samlDocumentFrom(FullProxyRequest proxyRequest) {
        final var isGetRequest = proxyRequest.request().method().equals(HttpMethod.GET);
        // A GET carries the parameters in its URI, while other methods carry them in the body; the
        // same flag tells the decoder and SamlDocument.create which form to expect.
        final var samlDocSrc = isGetRequest ? proxyRequest.request().uri() : proxyRequest.content();
        final var samlRequest = new QSDecoder(samlDocSrc, isGetRequest).param(SAML_REQUEST_PARAM)
                .orElseThrow(() -> new IllegalArgumentException("SAMLRequest not found in the request body"));
        return SamlDocument.create(samlRequest, isGetRequest);
    }

    /**
     * Decodes the source again with the same method rule as samlDocumentFrom; a missing RelayState
     * is an error, not an empty value.
     */
    private static String relayStateFrom(FullProxyRequest proxyRequest) {
        final var isGetRequest = proxyRequest.request().method().equals(HttpMethod.GET);
        final var samlDocumentSource = isGetRequest ? proxyRequest.request().uri() : proxyRequest.content();
        return new QSDecoder(samlDocumentSource, isGetRequest).param(RELAY_STATE_PARAM)
                .orElseThrow(() -> new IllegalArgumentException("RelayState not found in the request body"));
    }
}
