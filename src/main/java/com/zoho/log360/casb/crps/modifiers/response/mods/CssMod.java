package com.zoho.log360.casb.crps.modifiers.response.mods;

import com.zoho.log360.casb.crps.modifiers.ContentModifier;
import com.zoho.log360.casb.crps.modifiers.response.codec.ResponseCodec;
import com.zoho.log360.casb.crps.modifiers.response.mods.css.CssModder;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;

import java.util.regex.Pattern;

/**
 * Rewrites the {@code url(...)} references of stylesheets, through {@link CssModder}, so that
 * the resources they name are fetched through the proxy.
 */
public class CssMod implements ContentModifier<ProxyResponse, FullProxyResponse> {

    private static final Pattern CSS_FILE_URL_PATTERN = Pattern.compile("(.*\\.css)(\\?[^#]*)?(#.*)?$");

    /**
     * Decompresses the stylesheet, proxifies its URLs and compresses it again with the same codec.
     */
    public void modify(FullProxyResponse proxyResponse) {
        ProxyRequest proxyRequest = proxyResponse.ctx().proxyRequest();
        ResponseCodec codec = ResponseCodec.create(proxyResponse);
        String cssContent = codec.decompress();
        String modifiedCssContent = new CssModder(cssContent, proxyRequest.proxyDomain(), proxyRequest.hostName(),
                proxyRequest.cdnDomain(), proxyRequest.ctx().transactionData().sessionId(), proxyRequest.appName())
                .proxifyUrls();
        proxyResponse.content(codec.compress(modifiedCssContent));
    }

    /**
     * A text/css response, or a path ending in .css.
     */
    public boolean willModify(ProxyResponse proxyResponse) {
        String contentType = proxyResponse.headerOr(HttpHeaderNames.CONTENT_TYPE, "");
        return contentType.contains(HttpHeaderValues.TEXT_CSS)
                || CSS_FILE_URL_PATTERN.matcher(proxyResponse.ctx().proxyRequest().uri()).find();
    }
}
