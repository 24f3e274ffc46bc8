/*
 * Serves the SWC WASM init binary with a Last-Modified header and answers conditional requests.
 * The file bytes and the timestamp are both fixed when the class loads. A request whose
 * If-Modified-Since equals that exact timestamp string gets a 304 with no body, and any other
 * request gets the full file with 200.
 */
package com.zoho.log360.casb.crps.routes.handlers.resource;

import com.zoho.log360.casb.crps.config.props.PathProps;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class SwcWasmInit implements RouteHandler {
    private static final byte[] SWC_WASM_INIT_FILE;
    private static final String LAST_MODIFIED;

    static {
        try {
            SWC_WASM_INIT_FILE = Files.readAllBytes(Paths.get(PathProps.props().swcWasmInit()));
            // The timestamp is the class-load time in UTC, in RFC 1123 format, not the file's
            // modification time. After each restart clients therefore fetch the file once more.
            LAST_MODIFIED = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneOffset.UTC)
            );
        } catch (Exception e) {
            // A read failure aborts class initialization, so this handler cannot load.
            throw new RuntimeException("Error reading SWC WASM init file");
        }
    }

    @Override
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {
        String ifModifiedSince = proxyRequest.request().headers().get(HttpHeaderNames.IF_MODIFIED_SINCE);
        // This is a plain string comparison, not a date comparison, so a later date or a
        // differently formatted date still gets the full 200 response.
        if (ifModifiedSince != null && ifModifiedSince.equals(LAST_MODIFIED)) {
            proxyResponse.header(HttpHeaderNames.LAST_MODIFIED, LAST_MODIFIED)
                         .header(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*")
                         .status(HttpResponseStatus.NOT_MODIFIED);
        } else {
            proxyResponse.header(HttpHeaderNames.CONTENT_TYPE, "application/wasm")
                         .header(HttpHeaderNames.CACHE_CONTROL, HttpHeaderValues.MUST_REVALIDATE)
                         .header(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*")
                         .header(HttpHeaderNames.LAST_MODIFIED, LAST_MODIFIED)
                         .status(HttpResponseStatus.OK)
                         .content(SWC_WASM_INIT_FILE);
        }
    }
}
