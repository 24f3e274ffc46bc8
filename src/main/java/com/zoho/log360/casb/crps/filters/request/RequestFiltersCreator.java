/*
 * Builds the request-side filter set for the proxy from an empty header-filter list and an empty
 * content-filter list, so requests meet no registered filter here.
 */
package com.zoho.log360.casb.crps.filters.request;

import com.zoho.log360.casb.crps.filters.ContentFilter;
import com.zoho.log360.casb.crps.filters.Filters;
import com.zoho.log360.casb.crps.filters.HeaderFilter;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import java.util.Collections;
import java.util.List;

public class RequestFiltersCreator {

    public Filters<ProxyRequest, FullProxyRequest> create() {
        // No request filters are registered.
        List<HeaderFilter<ProxyRequest>> headerFilters = Collections.emptyList();
        List<ContentFilter<ProxyRequest, FullProxyRequest>> contentFilters = Collections.emptyList();

        // Collections.emptyList gives immutable lists, so nothing can be added to these two lists
        // later.
        return new Filters<>(headerFilters, contentFilters);
    }

}
