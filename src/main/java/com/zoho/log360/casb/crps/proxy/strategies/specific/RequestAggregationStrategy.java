/*
 * Decides whether a request needs aggregation by asking the app handlers and three wrapped
 * strategies in turn. The constructor only stores the references it is given, so all four must be
 * non-null by the time willExecuteStrategy reaches them.
 */
package com.zoho.log360.casb.crps.proxy.strategies.specific;

import com.zoho.log360.casb.crps.proxy.apphandlers.AppHandler;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import java.util.List;

public class RequestAggregationStrategy implements AggregationStrategy<ProxyRequest> {

  private final RoutingStrategy routingStrategy;
  private final FilteringStrategy<ProxyRequest, FullProxyRequest> filteringStrategy;
  private final ModificationStrategy<ProxyRequest, FullProxyRequest> modificationStrategy;
  private final List<AppHandler> appHandlers;

  public RequestAggregationStrategy(
      RoutingStrategy routingStrategy,
      FilteringStrategy<ProxyRequest, FullProxyRequest> filteringStrategy,
      ModificationStrategy<ProxyRequest, FullProxyRequest> modificationStrategy,
      List<AppHandler> appHandlers) {
    this.routingStrategy = routingStrategy;
    this.filteringStrategy = filteringStrategy;
    this.modificationStrategy = modificationStrategy;
    this.appHandlers = appHandlers;
  }

  @Override
  public boolean willExecuteStrategy(ProxyRequest fullMessage) {
    // Returns true as soon as any source says yes. The checks run left to right and stop at the
    // first match, so if an app handler matches, routing, filtering and modification are never
    // consulted. An empty handler list yields false and passes on to routing.
    return appHandlers.stream().anyMatch(ah -> ah.willModifyRequestContent(fullMessage)) ||
        routingStrategy.willExecuteStrategy(fullMessage) ||
        filteringStrategy.willExecuteStrategy(fullMessage) ||
        modificationStrategy.willExecuteStrategy(fullMessage);
  }
}
