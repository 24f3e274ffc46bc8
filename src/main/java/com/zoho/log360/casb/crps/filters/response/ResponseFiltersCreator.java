/*
 * Assembles the response-side filter set: one header filter for download policy and no content
 * filters. The serializer given to the constructor is passed to that filter, which uses it to read
 * each transaction's org cookie.
 */
package com.zoho.log360.casb.crps.filters.response;

import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.filters.ContentFilter;
import com.zoho.log360.casb.crps.filters.Filters;
import com.zoho.log360.casb.crps.filters.HeaderFilter;
import com.zoho.log360.casb.crps.filters.response.filters.DownloadFilter;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import java.util.Collections;
import java.util.List;

public class ResponseFiltersCreator {

    private final OrgCookieSerializer orgCookieSerializer;

    public Filters<ProxyResponse, FullProxyResponse> create() {
        // List.of gives an immutable one-element list, and each create call builds a fresh
        // DownloadFilter.
        List<HeaderFilter<ProxyResponse>> headerFilters = List.of(new DownloadFilter(orgCookieSerializer));
        List<ContentFilter<ProxyResponse, FullProxyResponse>> contentFilters = Collections.emptyList();

        return new Filters<>(headerFilters, contentFilters);
    }

    public ResponseFiltersCreator(final OrgCookieSerializer orgCookieSerializer) {
        this.orgCookieSerializer = orgCookieSerializer;
    }

}
