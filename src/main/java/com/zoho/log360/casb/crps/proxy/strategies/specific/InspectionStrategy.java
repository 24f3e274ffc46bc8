/*
 * Pairs a decider with a content step that returns Void, and both take the message type U.
 * streamingAggregators supplies a list of StreamingAggregator objects for a given message.
 */
package com.zoho.log360.casb.crps.proxy.strategies.specific;

import com.zoho.log360.casb.crps.proxy.backend.handlers.StreamingAggregator;
import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;
import com.zoho.log360.casb.crps.proxy.strategies.ContentStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.ContentStrategyDecider;

import java.util.List;

public interface InspectionStrategy<U extends ProxyMessage, V extends FullProxyMessage>
    extends
    ContentStrategy<U, Void>,
    ContentStrategyDecider<U> {
  public List<StreamingAggregator> streamingAggregators(U message);
}
