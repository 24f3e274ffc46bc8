package com.zoho.log360.casb.crps.filters;

import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

/**
 * A filter for HTTP messages based on headers as well as body
 * 
 * @param <U> {@link ProxyMessage} request type
 * @param <V> {@link FullProxyMessage} full message type
 */
public interface ContentFilter<U extends ProxyMessage, V extends FullProxyMessage> {

    /**
     * Decide whether the request and response should be filtered based on
     * headers only
     * 
     * @param req {@link ProxyMessage} or a subtype
     * @return {@code true} if request will be filtered, {@code false} otherwise
     */
    public boolean willFilter(final U req);

    /**
     * Filter the request and response
     * 
     * @param msg {@link FullProxyMessage} or a subtype
     * @return {@code true} if request is blocked, {@code false} otherwise
     */
    public boolean filter(final V msg);
}
