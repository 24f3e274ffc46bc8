/*
 * Assembles the response-side processing bundle. The constructor stores one filter set, one
 * modifier set and one inspector set, and create() wraps each in its response strategy before
 * grouping all three into a ResponseStrategies object.
 */
package com.zoho.log360.casb.crps.strategies.response;

import com.zoho.log360.casb.crps.filters.Filters;
import com.zoho.log360.casb.crps.inspectors.Inspectors;
import com.zoho.log360.casb.crps.modifiers.Modifiers;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;

public class ResponseStrategiesCreator
{
  private final Filters<ProxyResponse, FullProxyResponse> filters;
  private final Modifiers<ProxyResponse, FullProxyResponse> modifiers;
  private final Inspectors<ProxyResponse, FullProxyResponse> inspectors;

  /**
   * Each call builds three new strategy objects around the same stored collections, so repeated
   * calls share those collections.
   */
  public ResponseStrategies create()
  {
    ResponseFilteringStrategy filteringStrategy = new ResponseFilteringStrategy(filters);
    ResponseModificationStrategy modificationStrategy = new ResponseModificationStrategy(modifiers);
    ResponseInspectionStrategy inspectionStrategy = new ResponseInspectionStrategy(inspectors);

    return new ResponseStrategies(filteringStrategy, modificationStrategy, inspectionStrategy);
  }

  /**
   * The arguments are stored as given, with no null checks.
   */
  public ResponseStrategiesCreator(Filters<ProxyResponse, FullProxyResponse> filters, Modifiers<ProxyResponse, FullProxyResponse> modifiers, Inspectors<ProxyResponse, FullProxyResponse> inspectors)
  {
    this.filters = filters;
    this.modifiers = modifiers;
    this.inspectors = inspectors;
  }
}
