/*
 * Builds a proxy request for a .css path on app.example.com in a context with session id s1. It
 * wraps a gzip-compressed stylesheet served as application/octet-stream and runs CssMod over it.
 * CssMod must pick the response by its path alone and keep the body gzip-encoded. Each url(...)
 * gains zrpSource and zrpSessionId parameters, and absolute hosts are moved under the proxy
 * domain. A response with a text/html type and a non-.css path is not picked. gzip and gunzip pack
 * and unpack the body text.
 */
package com.zoho.log360.casb.crps.modifiers.response.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.RequestType;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class CssModTest {

    @Test
    void rewritesUrlsInAGzippedStylesheet() throws IOException {
        // The query after .css does not stop the path from being recognised.
        String uri = "/static/site.css?v=2";
        ProxyRequest request = ProxyRequest.builder()
                .request(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri))
                .type(RequestType.PROXY).hostName("app.example.com").uri(uri).appName("example")
                .proxyDomain(ServerProps.props().proxyDomain()).build();
        // The session id s1 set here is the value that ends up in each rewritten url.
        TransactionContext ctx = new TransactionContext(TransactionData.builder().sessionId("s1").build(), request, null);
        // Request and context refer to each other, so the context is attached only after both
        // exist.
        request.ctx(ctx);
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                Unpooled.buffer().writeBytes(gzip("body{background:url(https://app.example.com/a.png)}p{background:url(/b.png?from=https://cdn.example.com/x)}")));
        // The content type is not text/css, so only the path can make CssMod pick this response.
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream")
                .set(HttpHeaderNames.CONTENT_ENCODING, "gzip");
        FullProxyResponse proxyResponse = new FullProxyResponse(response, ctx);

        CssMod cssMod = new CssMod();
        assertTrue(cssMod.willModify(proxyResponse)); // by its .css path
        cssMod.modify(proxyResponse);

        // The body is gunzipped before the comparison, which shows modify leaves it gzip-encoded.
        String css = gunzip(proxyResponse.getByteArray());
        // First url: host app.example.com becomes app.example.com.<proxyDomain>, and the
        // parameters follow a ?. Second url: it is relative, so no host changes, and it already
        // has a query, so they follow an &. The https host inside its query value is left as it
        // is.
        assertEquals("body{background:url(https://app.example.com." + ServerProps.props().proxyDomain()
                + "/a.png?zrpSource=css-url&zrpSessionId=s1)}p{background:url(/b.png?from=https://cdn.example.com/x&zrpSource=css-url&zrpSessionId=s1)}", css);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html");
        // Same response with text/html, in a context whose request has the /index path: CssMod
        // does not pick it.
        assertFalse(new CssMod().willModify(new FullProxyResponse(response, ctx.withProxyRequest(
                ProxyRequest.builder().request(request.request()).hostName("app.example.com").uri("/index").build()))));
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are taken only after the try
        // block ends.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
