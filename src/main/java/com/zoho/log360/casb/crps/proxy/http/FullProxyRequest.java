package com.zoho.log360.casb.crps.proxy.http;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.CharsetUtil;

/**
 * Wrapper for Netty's {@link FullHttpRequest} used in the CRPS Proxy.
 * This class represents a full HTTP request, which includes headers and body (content).
 * It carries the common elements of a proxy request by extending {@link ProxyRequest}.
 */
public class FullProxyRequest extends ProxyRequest implements FullProxyMessage {

    /**
     * Creates a full request from the metadata of an existing ProxyRequest
     * @param proxyRequest parent ProxyRequest containing metadata (clientAddr, sessionId, etc.)
     * @param fullHttpRequest the underlying FullHttpRequest
     */
    public FullProxyRequest(ProxyRequest proxyRequest, FullHttpRequest fullHttpRequest) {
        // Metadata is copied from the parent, but the HttpRequest is replaced by the full one, so
        // request() can cast it.
        super(proxyRequest, fullHttpRequest);
    }

    /**
     * Get the content/body of the request as UTF-8 decoded string
     * @return the request body as a string 
     */
    public String content() {
        // Decodes all readable bytes as UTF-8 without moving the reader index.
        return request().content().toString(CharsetUtil.UTF_8);
    }

    /**
     * Override to return FullHttpRequest type instead of HttpRequest
     * @return the underlying FullHttpRequest 
     */
    @Override
    @SuppressWarnings("java:S1161")
    public FullHttpRequest request() {
        // The cast holds because the only constructor stores a FullHttpRequest.
        return (FullHttpRequest) super.request();
    }
}
