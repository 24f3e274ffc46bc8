package com.zoho.log360.casb.crps.modifiers.response.mods;

import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderNames;
import com.zoho.log360.casb.crps.modifiers.ContentModifier;
import com.zoho.log360.casb.crps.modifiers.response.codec.ResponseCodec;
import com.zoho.log360.casb.crps.modifiers.response.mods.html.HtmlModder;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;

import java.util.Optional;

/**
 * The {@code HtmlMod} class implements the {@link ContentModifier} interface to handle modifications 
 * to HTML content within HTTP responses before they are sent back to the client.
 * <p>
 * The main functionalities include:
 * <ul>
 *     <li>Identifying if a response contains HTML.</li>
 *     <li>Decoding, rewriting, and re-encoding the HTML content.</li>
 *     <li>Delegating the rewriting to {@link HtmlModder}.</li>
 * </ul>
 *
 */
public class HtmlMod implements ContentModifier<ProxyResponse, FullProxyResponse> {

    /**
     * Modifies the HTML content of the proxy response. It decompresses the content, strips a leading
     * byte order mark, rewrites the content by delegating to {@link HtmlModder} when it starts with a tag,
     * then re-compresses the content for the client.
     *
     * @param proxyResponse the proxy response containing the HTML payload
     */
    public void modify(FullProxyResponse proxyResponse) throws IllegalArgumentException {
        String cspContent = cspContentFrom(proxyResponse);
        ProxyRequest proxyRequest = proxyResponse.ctx().proxyRequest();
        String proxyDomain = proxyRequest.proxyDomain();
        String hostName = proxyRequest.hostName();
        ResponseCodec codec = ResponseCodec.create(proxyResponse);
        String htmlContent = codec.decompress();
        String sessionId = proxyRequest.ctx().transactionData().sessionId();

        // Only one leading U+FEFF is removed. Without this the tag check below would fail on
        // BOM-prefixed pages.
        htmlContent = htmlContent.startsWith("\uFEFF") ? htmlContent.substring(1) : htmlContent;
        // Leading whitespace is ignored for this check. Content that does not start with a tag
        // keeps its original bytes and encoding, since content is never replaced.
        if (htmlContent.trim().startsWith("<")) {
            // No scheme is added: hostName "example.com" with uri "/a/b.html" gives
            // "example.com/a/b.html".
            String requestUri = hostName + proxyRequest.uri();
            String modifiedHtmlContent = new HtmlModder(htmlContent, cspContent, proxyDomain,
                    hostName, proxyRequest.cdnDomain(), sessionId, proxyRequest.appName())
                    .modify(requestUri)
                    .result();
           // Re-encoded with the same codec that decoded it, so the body still matches the
           // response's content encoding.
           proxyResponse.content(codec.compress(modifiedHtmlContent));
        }
    }

    /**
     * Determines if the response has HTML (or ASPX page) content. If true, this method's
     * {@link #modify(FullProxyResponse)} logic will parse and transform the HTML.
     *
     * @param proxyResponse the proxy response to check
     * @return {@code true} if the response content is HTML, otherwise {@code false}
     */
    public boolean willModify(ProxyResponse proxyResponse) {
        // A missing Content-Type becomes "", so only the URI check below can match.
        String contentType = proxyResponse.headerOr(HttpHeaderNames.CONTENT_TYPE, "");
        // Matches "aspx" anywhere in the URI, query string included. "text/html; charset=utf-8"
        // also matches, via contains.
        return contentType.contains(HttpHeaderValues.TEXT_HTML) || proxyResponse.ctx().proxyRequest().uri().contains("aspx");
    }

    private static String cspContentFrom(FullProxyResponse proxyResponse) {
        // Several CSP headers are merged into one string: values "a" and "b" give "a; b".
        return Optional.ofNullable(String.join("; ", proxyResponse.response().headers().getAll(HttpHeaderNames.CONTENT_SECURITY_POLICY)))
                .filter(csp -> !csp.isEmpty())
                .orElse(proxyResponse.header(ExtendedHttpHeaderNames.CONTENT_SECURITY_POLICY_REPORT_ONLY));
    }
}
