/*
 * Request-side modification strategy that binds the shared CommonModificationStrategy to
 * ProxyRequest and FullProxyRequest and hands it the given modifiers; its package-private
 * constructor keeps creation inside this package.
 */
package com.zoho.log360.casb.crps.strategies.request;

import com.zoho.log360.casb.crps.modifiers.Modifiers;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.strategies.CommonModificationStrategy;

public class RequestModificationStrategy extends CommonModificationStrategy<ProxyRequest, FullProxyRequest> {
    RequestModificationStrategy(final Modifiers<ProxyRequest, FullProxyRequest> modifiers) {
        super(modifiers);
    }
}
