package com.zoho.instrument;

import com.zoho.instrument.agent.CallReferenceHandler;
import com.zoho.instrument.ma.EventStore;
import com.zoho.instrument.ma.TrackerDataStore;
import com.zoho.instrument.sql.SQLHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's entry points: the thread's current request, this server's port and request-chain
 * value, and the start-up (initialize) that the agent runs once.
 */
public class InstrumentManager {

	private static Logger logger = Logger.getLogger(InstrumentManager.class.getName());
	private static final ThreadLocal<Object[]> logParams = new ThreadLocal<>();
	private static volatile boolean initialized = false;

	public static Request getCurrentRequest() {
		return CallReferenceHandler.getRequest();
	}

	/** This server's port, from com.zoho.instrument.port; null when not set. */
	public static String getPort() {
		return System.getProperty("com.zoho.instrument.port");
	}

	/**
	 * The request-chain value sent to the servers this one calls: this host and port, or null
	 * when the port is not set.
	 */
	public static String getEncryptedIpPort() {
		String port = getPort();
		if (port == null) {
			return null;
		}
		try {
			return HashUtil.encode(java.net.InetAddress.getLocalHost().getHostAddress() + ":" + port);
		} catch (Exception e) {
			return null;
		}
	}

	/** The values (the log id) the current request's log lines carry; null clears them. */
	public static void sendLogParams(Object[] params) {
		if (params == null) {
			logParams.remove();
		} else {
			logParams.set(params);
		}
	}

	public static Object[] getLogParams() {
		return logParams.get();
	}

	/** Hands a completed request on to the collector. */
	static void requestCompleted(Request req) {
		if (req.markAsSent()) {
			RequestHolder.add(req);
		}
	}

	/**
	 * Loads the call types and thresholds (call-conf.xml and default-thresholds.xml from the
	 * classpath, then the file named by com.zoho.instrument.conf, by default
	 * resources/instrument-configuration.xml) and starts the time series, the query holder, the
	 * event and feature-tracker stores and the socket analytics.
	 */
	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		try {
			Configuration.load(System.getProperty("com.zoho.instrument.conf", "resources/instrument-configuration.xml"), false);
			TSHandler.initialize();
			SQLHandler.initialize();
			EventStore.initialize();
			TrackerDataStore.initialize();
			IOAnalyticsHandler.initialize();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while initializing the agent", e);
		}
	}
}
