package com.zoho.log360.casb.crps.modifiers.response.mods;

import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderValues;
import com.zoho.log360.casb.crps.modifiers.ContentModifier;
import com.zoho.log360.casb.crps.modifiers.response.mods.javascript.JsModder;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code JavascriptMod} modifies the content of JavaScript files before they are sent to the client.
 * <p>
 * To handle modifications, it leverages {@link JsModder} for a separation of concerns:
 * <ul>
 *     <li>The {@link JsModder} is responsible for rewriting the script contents.</li>
 *     <li>This class applies that logic at the content level.</li>
 * </ul>
 * <p>
 * Detection of JavaScript content can be done either by checking the response's {@code Content-Type} or 
 * by matching the file extension (e.g., ends with `.js`).
 *
 */
public class JavascriptMod implements ContentModifier<ProxyResponse, FullProxyResponse> {

    private static final Logger log = LoggerFactory.getLogger(JavascriptMod.class);
    /**
     * The path must end in ".js", optionally followed by a query and then a fragment.
     * "/app/main.js?v=3#top" matches. "/main.json" and "/MAIN.JS" do not.
     */
    private static final Pattern JS_FILE_URL_PATTERN = Pattern.compile("(.*\\.js)(\\?[^#]*)?(#.*)?$");

    public void modify(FullProxyResponse proxyResponse) {
        // Redirect responses are left unchanged
        int statusCode = proxyResponse.ctx().transactionData().statusCode();
        if (statusCode != 301 && statusCode != 302 && statusCode != 303 && statusCode != 307 && statusCode != 308) {
            proxyResponse.content(new JsModder(proxyResponse).modifyScriptFile());
        }
    }


    public boolean willModify(ProxyResponse proxyResponse) {
        // A missing Content-Type becomes "", so only the URL pattern can match.
        String contentType = proxyResponse.headerOr(HttpHeaderNames.CONTENT_TYPE, "");
        // Either a JavaScript content type or a .js URL is enough; both are case-sensitive
        // substring or pattern checks.
        return Stream.of(ExtendedHttpHeaderValues.TEXT_JAVASCRIPT, ExtendedHttpHeaderValues.APPLICATION_JAVASCRIPT)
                .anyMatch(contentType::contains)
                || JS_FILE_URL_PATTERN.matcher(proxyResponse.ctx().proxyRequest().uri()).find();
    }
}
