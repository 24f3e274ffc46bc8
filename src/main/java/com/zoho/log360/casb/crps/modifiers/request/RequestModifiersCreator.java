/*
 * Builds the request-side Modifiers container. It holds a single HeaderMod, which works through
 * DeProxifiableHeaders.HEADERS, and an empty content-modifier list, so request bodies are never
 * rewritten here.
 */
package com.zoho.log360.casb.crps.modifiers.request;

import com.zoho.log360.casb.crps.modifiers.ContentModifier;
import com.zoho.log360.casb.crps.modifiers.HeaderModifier;
import com.zoho.log360.casb.crps.modifiers.Modifiers;
import com.zoho.log360.casb.crps.modifiers.request.mods.HeaderMod;
import com.zoho.log360.casb.crps.modifiers.request.mods.header.DeProxifiableHeaders;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import java.util.Collections;
import java.util.List;

public class RequestModifiersCreator {

    public Modifiers<ProxyRequest, FullProxyRequest> create() {
        final List<HeaderModifier<ProxyRequest>> headerModifiers = List.of(new HeaderMod(DeProxifiableHeaders.HEADERS));
        final List<ContentModifier<ProxyRequest, FullProxyRequest>> contentModifiers = Collections.emptyList();
        return new Modifiers<>(headerModifiers, contentModifiers);
    }

}
