/*
 * Resolves two base URLs from the server's connector definitions and keeps each in a volatile
 * field after the first non-null result. Both getters use double-checked locking on the class
 * object, so they share one lock. Relative config paths are resolved against the parent of
 * server.home. If a resolver returns null, which the property fallback can, it runs again on the
 * next call.
 */
package com.zoho.log360.casb.crps.controller.mcp;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Resolves the app-server base URLs from the server's {@code conf/server.xml}.
 *
 * <ul>
 *   <li><b>Gateway control plane</b> ({@link #baseUrl()}) — the
 *   {@code SecureGatewayControl} Connector (scheme + port).</li>
 *   <li><b>Login redirect</b> ({@link #loginBaseUrl()}) — the {@code WebServer}
 *   Connector.</li>
 * </ul>
 *
 * Any failure (missing connector, missing/unreadable file, parse error) falls
 * back to the values from {@code mcp.properties}.
 */
public final class AppServerControlEndpoint {

    private static final Logger log = LoggerFactory.getLogger(AppServerControlEndpoint.class);
    private static final String CONNECTOR_NAME = "SecureGatewayControl";
    private static final String DEFAULT_SCHEME = "https";
    private static final String DEFAULT_XML_PATH = "conf/server.xml";

    /**
     * Both stay null until first resolved; volatile makes a value written inside the lock visible
     * to threads that read it outside the lock.
     */
    private static volatile String baseUrl;
    private static volatile String loginBaseUrl;

    private AppServerControlEndpoint() { }

    /** Lazily resolved control-plane base URL, e.g. {@code https://localhost:<port>}. */
    public static String baseUrl() {
        // The read outside the lock skips synchronisation once a value exists; the second read
        // inside the lock stops two threads from both resolving.
        String b = baseUrl;
        if (b == null) {
            synchronized (AppServerControlEndpoint.class) {
                b = baseUrl;
                if (b == null) {
                    // A fallback result is cached too, so a server.xml fixed later is not re-read
                    // until the process restarts.
                    b = resolve();
                    baseUrl = b;
                }
            }
        }
        return b;
    }

    private static String resolve() {
        File serverXml = serverXmlFile();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Harden against XXE.
            trySetFeature(dbf, "http://apache.org/xml/features/disallow-doctype-decl", true);
            // With entity expansion off as well, a parser that ignores the doctype feature still
            // leaves entity references unexpanded.
            dbf.setExpandEntityReferences(false);
            Document doc = dbf.newDocumentBuilder().parse(serverXml);
            NodeList connectors = doc.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                // getElementsByTagName returns only elements, so this check is defensive before
                // the cast.
                if (!(connectors.item(i) instanceof Element)) continue;
                Element c = (Element) connectors.item(i);
                if (!CONNECTOR_NAME.equals(c.getAttribute("name"))) continue;
                String scheme = c.getAttribute("scheme");
                // DOM getAttribute returns an empty string for a missing attribute, so an absent
                // scheme becomes https.
                if (scheme == null || scheme.isEmpty()) scheme = DEFAULT_SCHEME;
                String port = c.getAttribute("port");
                // A matching connector with no port is skipped rather than failing, and the loop
                // keeps looking for another with the same name.
                if (port == null || port.trim().isEmpty()) continue;
                String url = scheme + "://localhost:" + port.trim();
                log.info("MCP control base URL resolved from server.xml ({}): {}", CONNECTOR_NAME, url);
                return url;
            }
            log.warn("Connector '{}' (with a port) not found in {}; falling back to mcp.properties cp.hostname",
                    CONNECTOR_NAME, serverXml.getAbsolutePath());
        } catch (Exception e) {
            log.warn("Could not read {} from {}; falling back to mcp.properties cp.hostname: {}",
                    CONNECTOR_NAME, serverXml.getAbsolutePath(), e.getMessage());
        }
        // Reached when no usable connector is found or any read or parse step throws.
        return SecureAIControllerProps.props().cphostname();
    }

    /** Lazily resolved login base URL, built from the {@code WebServer} Connector. */
    public static String loginBaseUrl() {
        String b = loginBaseUrl;
        if (b == null) {
            synchronized (AppServerControlEndpoint.class) {
                b = loginBaseUrl;
                if (b == null) {
                    b = resolveLoginBaseUrl();
                    loginBaseUrl = b;
                }
            }
        }
        return b;
    }

    private static String resolveLoginBaseUrl() {
        File serverXml = serverXmlFile();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            trySetFeature(dbf, "http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            Document doc = dbf.newDocumentBuilder().parse(serverXml);
            NodeList connectors = doc.getElementsByTagName("Connector");
            // If several connectors are named WebServer, the last one in document order wins.
            Element webServer = null;
            boolean hasSecureConnector = false;
            for (int i = 0; i < connectors.getLength(); i++) {
                if (!(connectors.item(i) instanceof Element)) continue;
                Element c = (Element) connectors.item(i);
                if ("WebServer".equals(c.getAttribute("name"))) {
                    webServer = c;
                }
                // Any secure connector counts, including the WebServer one itself, and this
                // decides whether redirectPort may be used.
                if (isSecure(c)) hasSecureConnector = true;
            }
            if (webServer != null) {
                // A null result means the chosen branch found no port, which falls through to the
                // warning and the property fallback.
                String url = webServerUrl(webServer, hasSecureConnector);
                if (url != null) {
                    log.info("Login base URL resolved from server.xml (WebServer): {}", url);
                    return url;
                }
            }
            log.warn("Connector 'WebServer' (with a port) not found in {}; falling back to mcp.properties loginBaseUrl",
                    serverXml.getAbsolutePath());
        } catch (Exception e) {
            log.warn("Could not read WebServer connector from {}; falling back to mcp.properties loginBaseUrl: {}",
                    serverXml.getAbsolutePath(), e.getMessage());
        }
        return SecureAIControllerProps.props().appServerLoginBaseUrl();
    }

    /**
     * Resolves the base URL for the {@code WebServer} Connector.
     *
     * <ul>
     *   <li>Secure connector: use {@code https://localhost:<port>}.</li>
     *   <li>Non-secure connector while a secure connector exists in server.xml:
     *       use {@code https://localhost:<redirectPort>} when set.</li>
     *   <li>Otherwise: use {@code http://localhost:<port>}.</li>
     * </ul>
     */
    private static String webServerUrl(Element webServer, boolean hasSecureConnector) {
        if (isSecure(webServer)) {
            String port = webServer.getAttribute("port");
            if (port == null || port.trim().isEmpty()) return null;
            return "https://localhost:" + port.trim();
        }
        String redirect = webServer.getAttribute("redirectPort");
        if (hasSecureConnector && redirect != null && !redirect.trim().isEmpty()) {
            return "https://localhost:" + redirect.trim();
        }
        String port = webServer.getAttribute("port");
        if (port == null || port.trim().isEmpty()) return null;
        return "http://localhost:" + port.trim();
    }

    /** A Connector is treated as TLS when it is marked secure/HTTPS/SSL. */
    private static boolean isSecure(Element c) {
        // Attribute values are compared ignoring case, so "TRUE" or "HTTPS" also count; any one of
        // the three is enough.
        return "true".equalsIgnoreCase(c.getAttribute("secure"))
                || "https".equalsIgnoreCase(c.getAttribute("scheme"))
                || "true".equalsIgnoreCase(c.getAttribute("SSLEnabled"));
    }

    /**
     * Any exception, such as ParserConfigurationException from a parser without this feature, is
     * swallowed so parsing can still go ahead.
     */
    private static void trySetFeature(DocumentBuilderFactory dbf, String feature, boolean value) {
        try {
            dbf.setFeature(feature, value);
        } catch (Exception ignored) {
            // Some parsers don't support this feature; not fatal.
        }
    }

    private static File serverXmlFile() {
        String rel = SecureAIControllerProps.props().serverXmlPath();
        // A null or blank serverXmlPath property falls back to conf/server.xml.
        if (rel == null || rel.trim().isEmpty()) rel = DEFAULT_XML_PATH;
        rel = rel.trim();
        File f = new File(rel);
        // For example, with server.home=/opt/app/bin the default path becomes
        // /opt/app/bin/../conf/server.xml; an absolute property value is used unchanged.
        return f.isAbsolute() ? f : new File(mainDir(), rel);
    }

    /** {@code <server-home>/..} — relative server.xml paths are resolved against it. */
    private static File mainDir() {
        return new File(home(), "..");
    }

    private static String home() {
        String h = System.getProperty("server.home");
        // An empty or unset server.home falls back to the working directory, or "." when that is
        // unset too.
        if (h == null || h.isEmpty()) h = System.getProperty("user.dir", ".");
        return h;
    }
}
