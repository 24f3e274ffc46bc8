/*
 * Settings the proxy frontend reads when it starts and for each accepted connection: listening
 * ports, listen mode, event-loop thread counts, the SSL manager, request and response strategies,
 * and app handlers.
 */
package com.zoho.log360.casb.crps.proxy.config;

import com.zoho.log360.casb.crps.proxy.apphandlers.AppHandler;
import com.zoho.log360.casb.crps.proxy.ssl.SslManager;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;

import java.util.List;

public interface ProxyConfig {
	int httpPort();
	int httpsPort();
	/**
	 * Raw value; ProxyFrontend trims and lowercases it and falls back to both for null, empty or
	 * unknown text.
	 */
	String listenMode();
	int backendPort();
	ThreadCounts threadCounts();
	SslManager sslManager();
	RequestStrategies requestStrategies();
	ResponseStrategies responseStrategies();
	List<AppHandler> appHandlers();
}
