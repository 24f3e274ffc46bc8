/*
 * Header-stage step that takes a ProxyRequest and returns a Boolean, declaring nothing of its own.
 */
package com.zoho.log360.casb.crps.proxy.strategies.specific;

import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.HeaderStrategy;

public interface AuthenticationStrategy extends HeaderStrategy<ProxyRequest, Boolean> {

}
