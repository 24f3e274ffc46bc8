/*
 * Installs an HTTP protocol handler that wraps each opened connection in an ExtendedURLConnection
 * tied to a per-call HTTPCall metric, and adds a chain header when both a current request and an
 * encoded value are available. It also classifies host names as internal or external, either by a
 * fixed pattern or by configured DNS zones. The zone check falls back to the pattern when there is
 * no configuration, when the host is an IP, when the name has only one label, or when an error
 * occurs.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.InstrumentUtil;
import com.zoho.instrument.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MIHttpHandler;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Handler extends MIHttpHandler{

	/** Pattern to find whether the hostname is internal call or external call. */
	private static  Pattern pattern = Pattern.compile("(.*\\.examplecorp\\..*)|(.*\\.localexamplecorp\\..*)|(.*\\.examplecorp.*\\..*)|(.*\\.examplecorpstatic\\..*)|(.*\\.devnet.examplecorpintra\\..*)|(localhost)|(10(\\.([01]?[0-9][0-9]?|2[0-4][0-9]|25[0-5])){3})|(192\\.168(\\.([01]?[0-9][0-9]?|2[0-4][0-9]|25[0-5])){2})|(172\\.([1][6-9]|[2][0-9]|[3][0-1])(\\.([01]?[0-9][0-9]?|2[0-4][0-9]|25[0-5])){2})|(127(\\.([01]?[0-9][0-9]?|2[0-4][0-9]|25[0-5])){3})");
	/** Logger */
	private static Logger logger = Logger.getLogger(Handler.class.getName());

	public Handler() {
		super();
	}

	public  Handler(String proxy, int port) {
		super(proxy, port);
	}

	@Override
	protected URLConnection openConnection(URL u, Proxy p) throws IOException {
		// The metric is created before the connection is opened so that an open failure can still
		// be recorded against it.
		HTTPCall metric = HTTPCall.newInstance(u);
		try{
			HttpURLConnection conn = (HttpURLConnection) super.openConnection(u, p);
			ExtendedURLConnection connection = new ExtendedURLConnection(u, conn, metric);
			setReqChainHeader(u, connection);
			return connection;
		} catch(IOException ioExc){
			// Completes the metric with the failure before rethrowing, since no wrapper exists yet
			// to do it later.
			metric.complete(ioExc);
			throw ioExc;
		}
	}

	/** 
	 * Whether the call is internal or external.
	 * 
	 * @param hostName
	 *            hostName
	 * @return boolean
	 */
	public static boolean isInternalCall(String hostName) {
		try {
			Matcher matcher = pattern.matcher(hostName);
			return matcher.matches();
		} catch (Exception excp) {
			return false;
		}
	}

	/** 
	 * Whether the call is internal or external. This method uses the DNS domains configuration for checking internal or external
	 * 
	 * @param hostName
	 *            hostName
	 * @return boolean
	 */
	public static boolean isInternalCallNewImpl(String hostName) {
		try {
			Map<String, Set<String>> domainZones = Configuration.getDNSDomains();

			if (domainZones == null || InstrumentUtil.checkIsIP(hostName)) {
				return isInternalCall(hostName);
			}

			// Example: "a.b.example.com" splits into [a, b, example, com], and the lookup key
			// becomes "example.com".
			String[] subDomains = hostName.split("\\.");
			if (subDomains.length < 2) {
				return isInternalCall(hostName);
			}

			String key = subDomains[subDomains.length - 2] + "." + subDomains[subDomains.length - 1];

			Set value = domainZones.get(key);

			// An unknown zone returns false outright rather than falling back to the pattern.
			if (value == null) {
				return false;
			}

			if (value.contains("*")) {
				return true;
			}

			// Builds prefixes right to left, each with a trailing dot: "b." then "a.b.". So zone
			// entries must be written in that dotted form to match.
			String currentString = "";
			for (int i = subDomains.length - 3; i >= 0; i--) {
				currentString = subDomains[i] + "." + currentString;
				if (value.contains(currentString)) {
					return true;
				}
			}
			return false;
		} catch (Throwable e) {
			logger.log(Level.WARNING, "Exception while checking if Internal call", e);
			return isInternalCall(hostName);
		}
	}

	/**
	 * Set the request-chain header to the connection.
	 * 
	 * @param url
	 *            URL
	 * @param connection
	 *            HttpURLConnection
	 */
	public static void setReqChainHeader(URL url, HttpURLConnection connection) {
		try {
			url.getHost();
			Request req = InstrumentManager.getCurrentRequest() ;
			String chain = InstrumentManager.getEncryptedIpPort();
			// The header is added only when both a current request and an encoded value exist.
			if ((req != null) && (chain != null)) {
				connection.setRequestProperty("req-mi-chain", chain);
			}
		} catch (Throwable excp) {
			logger.log(Level.SEVERE, "exception in http handler ", excp);
		}
	}
}
