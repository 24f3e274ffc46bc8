/*
 * Same shape as the filtering strategy but without errorResponse: a header step on U and a content
 * step on V that both return Void, plus a decider on U.
 */
package com.zoho.log360.casb.crps.proxy.strategies.specific;

import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;
import com.zoho.log360.casb.crps.proxy.strategies.ContentStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.ContentStrategyDecider;
import com.zoho.log360.casb.crps.proxy.strategies.HeaderStrategy;

public interface ModificationStrategy<U extends ProxyMessage, V extends FullProxyMessage> extends
    HeaderStrategy<U, Void>,
    ContentStrategy<V, Void>,
    ContentStrategyDecider<U> {

}
