/*
 * Returns a boolean verdict for a proxy message of type U.
 */
package com.zoho.log360.casb.crps.proxy.strategies;

import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

public interface ContentStrategyDecider<U extends ProxyMessage> {
  public boolean willExecuteStrategy(U message);
}
