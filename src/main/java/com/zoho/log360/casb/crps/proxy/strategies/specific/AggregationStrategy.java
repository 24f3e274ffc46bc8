/*
 * Boolean decider over proxy messages that adds no members to HeaderStrategyDecider.
 */
package com.zoho.log360.casb.crps.proxy.strategies.specific;

import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;
import com.zoho.log360.casb.crps.proxy.strategies.HeaderStrategyDecider;

public interface AggregationStrategy<U extends ProxyMessage> extends HeaderStrategyDecider<U> {

}
