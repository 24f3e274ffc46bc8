/*
 * Binds the shared filtering strategy to proxy responses by passing response-typed filters
 * straight to the common base class; it adds no behaviour of its own.
 */
package com.zoho.log360.casb.crps.strategies.response;

import com.zoho.log360.casb.crps.filters.Filters;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.strategies.CommonFilteringStrategy;

public class ResponseFilteringStrategy extends CommonFilteringStrategy<ProxyResponse, FullProxyResponse>
{
  /**
   * Package-private, so only code in this package, such as ResponseStrategiesCreator, can build
   * one.
   */
  ResponseFilteringStrategy(Filters<ProxyResponse, FullProxyResponse> filters)
  {
    super(filters);
  }
}
