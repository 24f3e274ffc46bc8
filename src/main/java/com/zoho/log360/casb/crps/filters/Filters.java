package com.zoho.log360.casb.crps.filters;

import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

import java.util.List;

/**
 * A struct that holds filters of a protocol
 * 
 * <p>
 * {@link #headerFilters} perform filtering on headers only
 * </p>
 * <p>
 * {@link #contentFilters} perform filtering on headers as well as body
 * </p>
 * 
 * @param headerFilters  {@link List} of {@link HeaderFilter} filters
 * @param contentFilters {@link List} of {@link ContentFilter} filters
 * 
 * @see ProxyMessage
 * @see FullProxyMessage
 * @see HeaderFilter
 * @see ContentFilter
 */
public record Filters<U extends ProxyMessage, V extends FullProxyMessage>(
        List<HeaderFilter<U>> headerFilters,
        List<ContentFilter<U, V>> contentFilters) {
}
