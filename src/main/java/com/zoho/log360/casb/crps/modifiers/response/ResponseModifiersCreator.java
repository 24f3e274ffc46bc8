/*
 * Builds the response-side Modifiers container. One HeaderMod acts on ProxifiableHeaders.HEADERS,
 * and three content modifiers are listed in the order HTML, JavaScript, CSS. Each call returns
 * fresh modifier instances inside immutable List.of lists.
 */
package com.zoho.log360.casb.crps.modifiers.response;

import com.zoho.log360.casb.crps.modifiers.ContentModifier;
import com.zoho.log360.casb.crps.modifiers.HeaderModifier;
import com.zoho.log360.casb.crps.modifiers.Modifiers;
import com.zoho.log360.casb.crps.modifiers.response.mods.CssMod;
import com.zoho.log360.casb.crps.modifiers.response.mods.HeaderMod;
import com.zoho.log360.casb.crps.modifiers.response.mods.HtmlMod;
import com.zoho.log360.casb.crps.modifiers.response.mods.JavascriptMod;
import com.zoho.log360.casb.crps.modifiers.response.mods.header.ProxifiableHeaders;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import java.util.List;

public class ResponseModifiersCreator {

    public Modifiers<ProxyResponse, FullProxyResponse> create() {
        final var headerModifiers = List
                .<HeaderModifier<ProxyResponse>>of(new HeaderMod(ProxifiableHeaders.HEADERS));
        // Each content modifier decides for itself through willModify whether it rewrites a given
        // response body.
        final var contentModifiers = List.<ContentModifier<ProxyResponse, FullProxyResponse>>of(
                new HtmlMod(),
            new JavascriptMod(),
            new CssMod()
        );
        return new Modifiers<>(headerModifiers, contentModifiers);
    }

}
