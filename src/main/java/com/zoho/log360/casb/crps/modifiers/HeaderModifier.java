package com.zoho.log360.casb.crps.modifiers;

import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

/**
 * A modifier that cares only for headers.
 * 
 * @param <U> ProxyRequest/ProxyResponse for which the modifier will act upon
 */
public interface HeaderModifier<U extends ProxyMessage> {

    /**
     * Modify the headers of this message
     * 
     * @param message
     */
    void modify(U message) throws Exception;

}
