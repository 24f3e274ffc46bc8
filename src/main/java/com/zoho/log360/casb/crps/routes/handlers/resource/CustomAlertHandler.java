/*
 * Serves customAlert.html from the assets directory as UTF-8 HTML that any origin may read. The
 * file is read once at class load, so changes to it only show after a restart.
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
import java.util.Map;

public class CustomAlertHandler implements RouteHandler {
    private static final String CUSTOM_ALERT_HTML;

    static {
        try {
            // assetsPath is joined to the file name with no separator, so the configured path must
            // end with one.
            CUSTOM_ALERT_HTML = Files.readString(Paths.get(PathProps.props().assetsPath() + "customAlert.html"));
        } catch (Exception e) {
            // Throwing here fails class initialization, so the handler cannot be used, and the
            // original cause is not attached.
            throw new RuntimeException("File reading error: customAlert.html");
        }
    }

    @Override
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {
        proxyResponse.header(HttpHeaderNames.CONTENT_TYPE, "text/html; charset=UTF-8")
                     .header(HttpHeaderNames.CACHE_CONTROL, HttpHeaderValues.MUST_REVALIDATE)
                     .header(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*")
                     .status(HttpResponseStatus.OK)
                     .content(CUSTOM_ALERT_HTML);
    }
}
