package com.zoho.log360.casb.crps.modifiers;

import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

/**
 * A modifier capable of modifying the content.
 *
 * @param <U> The ProxyRequest/ProxyResponse for testing whether the content is
 *            to be modified or not
 * @param <V> The FullProxyRequest/FullProxyResponse for actually modifying the
 *            content
 */
public interface ContentModifier<U extends ProxyMessage, V extends FullProxyMessage> {

    /**
     * Whether this particular modifier will modify the content or not for this
     * message.
     * 
     * @param message
     * @return {@code true} if it will false if not
     */
    boolean willModify(U message);

    /**
     * Modify the content for this message
     * 
     * @param message
     */
    void modify(V message);

}
