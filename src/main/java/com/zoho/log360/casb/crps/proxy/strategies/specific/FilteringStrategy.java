/*
 * Joins a Boolean header step on U, a Boolean content step on V and a decider on U. It also
 * declares errorResponse, which builds a FullHttpResponse from a ProxyRequest even when U is a
 * response type.
 */
package com.zoho.log360.casb.crps.proxy.strategies.specific;

import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.ContentStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.ContentStrategyDecider;
import com.zoho.log360.casb.crps.proxy.strategies.HeaderStrategy;

import io.netty.handler.codec.http.FullHttpResponse;

public interface FilteringStrategy<U extends ProxyMessage, V extends FullProxyMessage> extends
    HeaderStrategy<U, Boolean>,
    ContentStrategy<V, Boolean>,
    ContentStrategyDecider<U> {
  public FullHttpResponse errorResponse(ProxyRequest proxyRequest);

}
