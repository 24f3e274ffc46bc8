/*
 * Contract for inspecting proxied messages: willInspect decides whether a message qualifies,
 * inspect acts on it, and getAggregator supplies a StreamingAggregator.
 */
package com.zoho.log360.casb.crps.inspectors;

import com.zoho.log360.casb.crps.proxy.backend.handlers.StreamingAggregator;
import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

public interface ContentInspector<U extends ProxyMessage, V extends FullProxyMessage> {

    void inspect(U proxyMessage);

    boolean willInspect(U proxyMessage);

    StreamingAggregator getAggregator();

}
