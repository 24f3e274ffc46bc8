/*
 * Per-application hook contract. The will-methods tell a caller whether a handler wants to change
 * request headers, request body or the response, and the modify-methods make the change.
 * modifyRequest's boolean is true only when the handler has already answered the client itself.
 */
package com.zoho.log360.casb.crps.proxy.apphandlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

public interface AppHandler
{
    boolean willModifyRequestHeaders(ProxyRequest proxyRequest);
    boolean willModifyRequestContent(ProxyRequest proxyRequest);
    boolean willModifyResponse(ProxyResponse proxyResponse);

    boolean modifyRequest(ProxyRequest proxyRequest, ConnectionContext connectionCtx);
    void modifyResponse(ProxyResponse proxyResponse, ConnectionContext connectionCtx);
}
