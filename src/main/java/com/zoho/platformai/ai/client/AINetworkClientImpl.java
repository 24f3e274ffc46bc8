/*
 * Turns a CallConfiguration into one ProxyConnectionUtil call and returns the map read from the
 * response. Every request method builds its connection through connection, which copies in the
 * URL, headers and timeouts. The GET variants differ only in their URL, and POST adds a JSON body
 * and optional streaming. Exceptions thrown by the call are wrapped in AIException.
 */
package com.zoho.platformai.ai.client;

import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.exception.AIException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends a call described by a CallConfiguration: its URL, headers, timeouts and, when the caller
 * asked to stream and a parser is set, its stream handler. Any failure becomes an AIException.
 */
public class AINetworkClientImpl {

    private static final Logger LOGGER = Logger.getLogger(AINetworkClientImpl.class.getName());

    private static ProxyConnectionUtil connection(CallConfiguration callConfiguration, String url, String method) {
        ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
        proxyConnectionUtil.setHttpConfiguration(callConfiguration);
        proxyConnectionUtil.setUrl(url);
        proxyConnectionUtil.setRequestMethod(method);
        // The headers are copied into a new map, so changes made to the connection's map cannot
        // reach the configuration's map.
        proxyConnectionUtil.setRequestProperty(new HashMap<>(callConfiguration.getRequestHeaders()));
        proxyConnectionUtil.setTimeOut(callConfiguration.getConnectionTimeout());
        proxyConnectionUtil.setReadTimeOut(callConfiguration.getReadTimeout());
        // Logs the full URL at INFO level; for getRequestWithParams this includes the encoded
        // query string.
        LOGGER.log(Level.INFO, "Calling AI API: {0} {1} Method", new Object[]{url, method});
        return proxyConnectionUtil;
    }

    public static HashMap<String, Object> getRequest(CallConfiguration callConfiguration) throws AIException {
        try {
            return connection(callConfiguration, callConfiguration.getUrl(), "GET").getInputStreamString();
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    /**
     * A GET whose URL carries the configuration's params as its query string.
     */
    public static HashMap<String, Object> getRequestWithParams(CallConfiguration callConfiguration) throws AIException {
        StringBuilder url = new StringBuilder(callConfiguration.getUrl());
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : callConfiguration.getParams().entrySet()) {
            // URLEncoder uses form encoding, so a space becomes '+', and an '&' or '=' inside a
            // key or value becomes %26 or %3D.
            url.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        try {
            return connection(callConfiguration, url.toString(), "GET").getInputStreamString();
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    public static HashMap<String, Object> postRequest(CallConfiguration callConfiguration, JSONObject body, boolean stream) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = connection(callConfiguration, callConfiguration.getUrl(), "POST");
            // The headers are set again from a fresh copy that adds Content-Type application/json,
            // which overrides any Content-Type the configuration carries.
            HashMap<String, String> headers = new HashMap<>(callConfiguration.getRequestHeaders());
            headers.put("Content-Type", "application/json");
            proxyConnectionUtil.setRequestProperty(headers);
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(body.toString());
            // Streaming needs all three of the caller's flag, a handler supplier and a parser. If
            // any of them is missing, neither stream setting is passed to the connection.
            if (stream && callConfiguration.getStreamResponseHandlerSupplier() != null && callConfiguration.getStreamResponseParserFn() != null) {
                proxyConnectionUtil.setStreamResponseHandlerSupplier(callConfiguration.getStreamResponseHandlerSupplier());
                proxyConnectionUtil.setStreamResponseParserFn(callConfiguration.getStreamResponseParserFn());
            }
            return proxyConnectionUtil.getInputStreamString();
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }
}
