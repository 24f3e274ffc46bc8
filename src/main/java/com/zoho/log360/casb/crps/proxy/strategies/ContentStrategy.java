/*
 * Maps a context of type U to a result V, and may throw.
 */
package com.zoho.log360.casb.crps.proxy.strategies;

public interface ContentStrategy<U, V> {
  public V executeForContent(U context) throws Exception;

}
