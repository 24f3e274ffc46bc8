/*
 * Binds the shared modification strategy to proxy responses by passing response-typed modifiers
 * straight to the common base class; it adds no behaviour of its own.
 */
package com.zoho.log360.casb.crps.strategies.response;

import com.zoho.log360.casb.crps.modifiers.Modifiers;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.strategies.CommonModificationStrategy;

public class ResponseModificationStrategy extends CommonModificationStrategy<ProxyResponse, FullProxyResponse>
{
  /**
   * Package-private, so only code in this package, such as ResponseStrategiesCreator, can build
   * one.
   */
  ResponseModificationStrategy(Modifiers<ProxyResponse, FullProxyResponse> modifiers)
  {
    super(modifiers);
  }
}
