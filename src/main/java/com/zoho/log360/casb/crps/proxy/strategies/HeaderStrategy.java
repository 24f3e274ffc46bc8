/*
 * Maps a proxy message of type U to a result V, and may throw.
 */
package com.zoho.log360.casb.crps.proxy.strategies;

import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

public interface HeaderStrategy<U extends ProxyMessage, V> {
  public V executeForHeader(U context) throws Exception;
}
