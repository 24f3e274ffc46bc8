package com.zoho.log360.casb.crps.filters;

import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

/**
 * Filter to block HTTP requests based on headers only
 */
public interface HeaderFilter<U extends ProxyMessage> {

    /**
     * Filters the request based on its headers
     * 
     * @param req request
     * @return {@code true} if request is blocked, {@code false} otherwise
     * @throws Exception if filtering fails
     */
    public boolean filter(final U req) throws Exception;
}
