/*
 * Holds the names under which handlers are registered in backend channel pipelines. The comments
 * group them by protocol or role. Netty rejects a duplicate name within one pipeline with
 * IllegalArgumentException, so each value must stay distinct. Code that looks up, replaces or
 * removes a handler by name relies on these exact strings.
 */
package com.zoho.log360.casb.crps.proxy.backend;

/**
 * Holds only string constants and has no behaviour.
 */
public class HandlerNameConstants {


    // Common
    public static final String SSL_HANDLER = "SSL_HANDLER";
    public static final String UPSTREAM_ALPN_HANDLER = "UPSTREAM_ALPN_HANDLER";


    //HTTP/1
    public static final String HTTP_CLIENT_CODEC = "HTTP_CLIENT_CODEC";
    public static final String HTTP_CONTENT_DECOMPRESSOR = "HTTP_CONTENT_DECOMPRESSOR";
    public static final String PROXY_RESPONSE_CODEC = "PROXY_RESPONSE_CODEC";
    public static final String OBJECT_AGGREGATOR = "OBJECT_AGGREGATOR";
    public static final String OBJECT_STREAMER = "OBJECT_STREAMER";
    public static final String STREAMING_PROXY_RESPONSE_DECODER = "STREAMING_PROXY_RESPONSE_DECODER";
    public static final String HTTP_OBJECT_AGGREGATOR = "HTTP_OBJECT_AGGREGATOR";
    public static final String AGGREGATED_PROXY_RESPONSE_DECODER = "AGGREGATED_PROXY_RESPONSE_DECODER";


    //HTTP/1 Filter Handlers
    public static final String TRANSACTION_HANDLER = "TRANSACTION_HANDLER";
    public static final String RESPONSE_INSPECTOR = "RESPONSE_INSPECTOR";
    public static final String RESPONSE_FILTER = "RESPONSE_FILTER";
    public static final String RESPONSE_MODIFIER = "RESPONSE_MODIFIER";
    public static final String CONNECTION_HANDLER = "CONNECTION_HANDLER";
    public static final String RESPONSE_FORWARDER = "RESPONSE_FORWARDER";
    public static final String EXCEPTION_HANDLER = "EXCEPTION_HANDLER";

    // Websocket
    public static final String EVENTS_LOGGER = "EVENTS_LOGGER";
    public static final String WS_PROTOCOL_DETECTOR = "WS_PROTOCOL_DETECTOR";
}
