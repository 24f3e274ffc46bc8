/*
 * Immutable holder of proxy settings that satisfies ProxyConfig; Lombok generates a builder,
 * fluent accessors such as httpPort() rather than getHttpPort(), equals, hashCode and toString.
 */
package com.zoho.log360.casb.crps.config;

import com.zoho.log360.casb.crps.proxy.apphandlers.AppHandler;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.config.ThreadCounts;
import com.zoho.log360.casb.crps.proxy.ssl.SslManager;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Builder
@Accessors(fluent = true)
public class DefaultProxyConfig implements ProxyConfig {
    /**
     * Any field not set on the builder is left at 0 for ints and null for references.
     */
    private final int httpPort;
    private final int httpsPort;
    private final String listenMode;
    private final int backendPort;
    private final ThreadCounts threadCounts;
    private final SslManager sslManager;
    private final RequestStrategies requestStrategies;
    private final ResponseStrategies responseStrategies;
    private final List<AppHandler> appHandlers;
}
