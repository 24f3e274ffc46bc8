/*
 * Gives typed access to proxy tuning values read from proxy.properties under the working
 * directory, through the OWNER library's annotation-driven Config proxy. Each method maps one
 * property key to an int or long: thread counts, byte limits for aggregation, headers, chunks and
 * frames, a connect timeout, a session id length and a cookie size limit. props() is the single
 * entry point, and it returns the instance cached for this interface with the JVM system
 * properties passed along as imports.
 */
package com.zoho.log360.casb.crps.proxy;

import com.zoho.log360.casb.crps.config.props.BaseProps;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

@Config.Sources("file:${user.dir}/resources/properties/proxy.properties")
public interface ProxyProps extends Config, BaseProps
{
    @Config.Key("com.zoho.log360.proxy.threads.numParentThreads")
    int numParentThreads();

    @Config.Key("com.zoho.log360.proxy.threads.childThreadsMultiplier")
    int childThreadsMultiplier();

    @Key("com.zoho.log360.proxy.frontend.maxAggregationBytes")
    int maxFrontendAggregationSize();

    @Key("com.zoho.log360.proxy.backend.maxAggregationBytes")
    int maxBackendAggregationSize();

    @Key("com.zoho.log360.proxy.backend.connectTimeoutMillis")
    int connectTimeout();

    @Key("com.zoho.log360.proxy.backend.maxContentInspectionBytes")
    int maxContentInspectionSize();

    @Key("com.zoho.log360.proxy.sessionId.length")
    int sessionIdLength();

    /**
     * The two HTTP/2 header limits are read as long, unlike the HTTP/1 limits below, so their
     * configured values may exceed int range.
     */
    @Key("com.zoho.log360.proxy.frontend.http2.maxHeaderSize")
    long clientMaxHeaderListSizeHttp2();

    @Key("com.zoho.log360.proxy.backend.http2.maxHeaderSize")
    long upstreamMaxHeaderListSizeHttp2();

    @Key("com.zoho.log360.proxy.frontend.http1.maxHeaderSize")
    int clientMaxHeaderListSizeHttp1();

    @Key("com.zoho.log360.proxy.backend.http1.maxHeaderSize")
    int upstreamMaxHeaderListSizeHttp1();

    @Key("com.zoho.log360.proxy.backend.initial.window.size")
    int upstreamInitialWindowSize();

    @Key("com.zoho.log360.proxy.frontend.maxInitialLineLength")
    int maxCLientInitialLineLength();

    @Key("com.zoho.log360.proxy.backend.maxInitialLineLength")
    int maxUpstreamInitialLineLength();

    @Key("com.zoho.log360.proxy.frontend.maxChunkSize")
    int maxClientChunkSize();

    @Key("com.zoho.log360.proxy.backend.maxChunkSize")
    int maxUpstreamChunkSize();

    @Key("com.zoho.log360.proxy.websocket.maxFramePayloadLength")
    int maxFramePayloadLength();

    @Key("com.zoho.log360.proxy.browser.cookieSizeLimit")
    int browserCookieSizeLimit();

    /**
     * ConfigCache keys the instance by this interface, so repeated calls share one proxy instead
     * of rereading the file.
     */
    static ProxyProps props()
    {
        return ConfigCache.getOrCreate(ProxyProps.class, System.getProperties());
    }
}
