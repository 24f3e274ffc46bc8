/*
 * Decides response aggregation from the filtering and modification deciders only; unlike the
 * request side, there are no app handlers and no routing check.
 */
package com.zoho.log360.casb.crps.proxy.strategies.specific;

import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

public class ResponseAggregationStrategy implements AggregationStrategy<ProxyResponse> {
  private final FilteringStrategy<ProxyResponse, FullProxyResponse> filteringStrategy;
  private final ModificationStrategy<ProxyResponse, FullProxyResponse> modificationStrategy;

  public ResponseAggregationStrategy(
      FilteringStrategy<ProxyResponse, FullProxyResponse> filteringStrategy,
      ModificationStrategy<ProxyResponse, FullProxyResponse> modificationStrategy) {
    this.filteringStrategy = filteringStrategy;
    this.modificationStrategy = modificationStrategy;
  }

  @Override
  public boolean willExecuteStrategy(ProxyResponse fullMessage) {
    // Short-circuits: when filtering returns true, the modification decider is never called. Each
    // decider must be non-null only if it is reached.
    return filteringStrategy.willExecuteStrategy(fullMessage) ||
        modificationStrategy.willExecuteStrategy(fullMessage);
  }
}
