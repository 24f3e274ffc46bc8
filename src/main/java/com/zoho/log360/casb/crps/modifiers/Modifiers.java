package com.zoho.log360.casb.crps.modifiers;

import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

import java.util.List;

/**
 * An abstraction object that encapsulates ContentModifier, HeaderModifier, and
 * their intermediate types or to say a container of modifier.
 *
 * @param <U> ProxyRequest/ProxyResponse
 * @param <V> FullProxyRequest/FullProxyResponse
 * @param headerModifiers
 * @param contentModifiers
 */
public record Modifiers<U extends ProxyMessage, V extends FullProxyMessage>(
        List<HeaderModifier<U>> headerModifiers,
        List<ContentModifier<U, V>> contentModifiers) {
}
