/*
 * Serves a service worker script read from disk at class load, with "zrpReverseProxyDomain"
 * replaced by the proxy domain, as a non-storable script any origin may read. A read failure does
 * not stop class loading. The error is logged, and every request then gets a 500 with a
 * placeholder text body.
 */
package com.zoho.log360.casb.crps.routes.handlers.resource;

import com.zoho.log360.casb.crps.config.props.PathProps;
import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderValues;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerModHandler implements RouteHandler {

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
    private static String workerModCode;
    /**
     * Set to true only after both the read and the replacement succeed, and it decides between 200
     * and 500.
     */
    private static boolean workerModLoaded;
    /**
     * Declared above the static block, so it is set before the file is read.
     */
    private static final String PROXY_DOMAIN = ServerProps.props().nimbusMode()? ServerProps.props().nimbusDomain() : ServerProps.props().proxyDomain();

    static {
        try {
            workerModCode = Files.readString(Paths.get(PathProps.props().serviceWorker())).replaceAll("zrpReverseProxyDomain", PROXY_DOMAIN);
            workerModLoaded = true;
        } catch (Exception exception) {
            SERVER.error("Unable to read service worker file", exception);
            // This placeholder becomes the body of every 500 response.
            workerModCode = "File Reading Error!";
        }
    }

    @Override
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {
        proxyResponse.header(HttpHeaderNames.CONTENT_TYPE, ExtendedHttpHeaderValues.APPLICATION_JAVASCRIPT)
                     .header(HttpHeaderNames.CACHE_CONTROL, HttpHeaderValues.NO_STORE)
                     .header(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*")
                     .status(workerModLoaded ? HttpResponseStatus.OK : HttpResponseStatus.INTERNAL_SERVER_ERROR)
                     .content(workerModCode);
    }
}
