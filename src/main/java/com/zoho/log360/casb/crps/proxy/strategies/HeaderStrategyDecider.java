/*
 * Returns a boolean verdict for a proxy message; the aggregation and routing strategies extend it.
 */
package com.zoho.log360.casb.crps.proxy.strategies;

import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

public interface HeaderStrategyDecider<U extends ProxyMessage> {
  public boolean willExecuteStrategy(U fullMessage);

}
