/*
 * Binds the shared inspection strategy to proxy responses by passing response-typed inspectors
 * straight to the common base class; it adds no behaviour of its own.
 */
package com.zoho.log360.casb.crps.strategies.response;

import com.zoho.log360.casb.crps.inspectors.Inspectors;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.strategies.CommonInspectionStrategy;

public class ResponseInspectionStrategy extends CommonInspectionStrategy<ProxyResponse, FullProxyResponse>
{
  /**
   * Package-private, so only code in this package, such as ResponseStrategiesCreator, can build
   * one.
   */
  ResponseInspectionStrategy(Inspectors<ProxyResponse, FullProxyResponse> inspectors)
  {
    super(inspectors);
  }
}
