/*
 * Names of handlers in a client channel pipeline, used when adding handlers and when looking up a
 * handler's context. Netty rejects a duplicate name within one pipeline, so each handler needs its
 * own distinct constant. Every value is the same text as its constant's name.
 */
package com.zoho.log360.casb.crps.proxy.frontend;

public class HandlerNameConstants {
    /**
     * FrontendChannelInitializer adds this handler to every connection, before all other handlers
     * except the optional events logger.
     */
    public static final String SSL_HANDLER = "SSL_HANDLER";
    /**
     * Present only on HTTPS connections.
     */
    public static final String CLIENT_ALPN_HANDLER = "CLIENT_ALPN_HANDLER";
    public static final String BANDWIDTH_HANDLER = "BANDWIDTH_HANDLER";
    public static final String HTTP_SERVER_CODEC = "HTTP_SERVER_CODEC";
    public static final String HTTP_CONTENT_COMPRESSOR = "HTTP_CONTENT_COMPRESSOR";
    public static final String PROXY_REQUEST_CODEC = "PROXY_REQUEST_CODEC";
    public static final String TRANSACTION_HANDLER = "TRANSACTION_HANDLER";
    /**
     * Separate from HTTP_OBJECT_AGGREGATOR so that both names can exist in one pipeline.
     */
    public static final String OBJECT_AGGREGATOR = "OBJECT_AGGREGATOR";
    public static final String HTTP_OBJECT_AGGREGATOR = "HTTP_OBJECT_AGGREGATOR";
    public static final String AGGREGATED_PROXY_REQUEST_DECODER = "AGGREGATED_PROXY_REQUEST_DECODER";
    public static final String EXCEPTION_ENCODER = "EXCEPTION_ENCODER";
    public static final String AUTH_HANDLER = "AUTH_HANDLER";
    public static final String ROUTER_HANDLER = "ROUTER_HANDLER";
    public static final String REQUEST_FILTER = "REQUEST_FILTER";
    public static final String APP_SPECIFIC_HANDLER = "APP_SPECIFIC_HANDLER";
    public static final String REQUEST_MODIFIER = "REQUEST_MODIFIER";
    public static final String FLOW_CONTROL_HANDLER = "FLOW_CONTROL_HANDLER";
    public static final String CONNECTION_HANDLER = "CONNECTION_HANDLER";
    public static final String REQUEST_FORWARDER = "REQUEST_FORWARDER";
    public static final String WS_UPGRADE_HANDLER = "WS_UPGRADE_HANDLER";
    public static final String WS_ACTIVATION_WAITER = "WS_ACTIVATION_WAITER";
    public static final String WS_RESPONSE_MODIFIER = "WS_RESPONSE_MODIFIER";
    public static final String WS_UPGRADE_LISTENER = "WS_UPGRADE_LISTENER";
    public static final String WS_FRAME_DECODER = "WS_FRAME_DECODER";
    public static final String WS_FRAME_ENCODER = "WS_FRAME_ENCODER";
    public static final String WS_PROXY_HANDLER = "WS_PROXY_HANDLER";
    public static final String EXCEPTION_HANDLER = "EXCEPTION_HANDLER";
    /**
     * Added at the head of the pipeline only while SERVER_OUT trace logging is on.
     */
    public static final String EVENTS_LOGGER = "EVENTS_LOGGER";
    /**
     * Protocol pipeline setup for plain HTTP uses this handler's context as its position anchor.
     */
    public static final String CLIENT_DATA_READER = "CLIENT_DATA_READER";
}
