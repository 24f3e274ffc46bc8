package com.zoho.log360.casb.crps.modifiers.request.mods;

import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderNames;
import com.zoho.log360.casb.crps.modifiers.HeaderModifier;
import com.zoho.log360.casb.crps.modifiers.request.mods.header.HeaderModder;
import com.zoho.log360.casb.crps.modifiers.url.DeProxifier;
import com.zoho.log360.casb.crps.modifiers.url.ProxifySource;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import io.netty.util.AsciiString;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modifies Header entries in request. De-proxifies the header values that were
 * proxified earlier and calls other modification functions like replacing host
 * with the original one, updating user agent and encoding. Forwarding headers
 * are removed afterwards.
 */
public class HeaderMod implements HeaderModifier<ProxyRequest> {

    private static final Logger log = LoggerFactory.getLogger(HeaderMod.class);
    private final List<ProxifySource<AsciiString>> headersToDeProxify;

    @Override
    public void modify(ProxyRequest proxyRequest) {
        var headers = proxyRequest.request().headers();
        // A fresh DeProxifier for each request, bound to this request's host name.
        var deProxifier = new DeProxifier().hostName(proxyRequest.hostName());
        // The steps run in this order. setOriginalHost reads the host header after
        // deProxifyHeaders has rewritten it.
        new HeaderModder(deProxifier, headers)
                .deProxifyHeaders(headersToDeProxify)
                .setOriginalHost()
                .updateUserAgent()
                .updateEncoding();
        // The removals must come after setOriginalHost, because in nimbus mode Host is copied from
        // X-Forwarded-Host.
        headers.remove(ExtendedHttpHeaderNames.X_FORWARDED_HOST);
        headers.remove(ExtendedHttpHeaderNames.X_FORWARDED_FOR);
        headers.remove("nimbus-user-agent");
        headers.remove(ExtendedHttpHeaderNames.X_FORWARDED_PORT);
        headers.remove(ExtendedHttpHeaderNames.X_FORWARDED_SCHEME);
    }

    public HeaderMod(List<ProxifySource<AsciiString>> headersToDeProxify) {
        this.headersToDeProxify = headersToDeProxify;
    }

}
