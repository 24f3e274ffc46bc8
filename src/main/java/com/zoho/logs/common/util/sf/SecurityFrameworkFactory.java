/*
 * Chooses a single security provider when the class loads and sends the static needISCSignature
 * and sign calls to it. If the security framework's SecurityUtil class can be loaded, a
 * SecurityFrameworkProvider is built. A service name of ZohoLogs, ZohoQueue or ZohoAssets swaps it
 * for an FWSecurityFrameworkProvider holding that name, and any other name keeps the base
 * provider. A reflective or illegal-argument failure falls back to a no-op provider.
 */
package com.zoho.logs.common.util.sf;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityFrameworkFactory {

    private static final Logger LOGGER = Logger.getLogger(SecurityFrameworkFactory.class.getName());
    private static final String SECURITY_FRAMEWORK_DETECTION_CLASS = "com.adventnet.iam.security.SecurityUtil";
    public static final String ZOHOLOGS_SECURITY_SERVICE_NAME = "ZohoLogs";
    public static final String ZOHOQUEUE_SECURITY_SERVICE_NAME = "ZohoQueue";
    public static final String ZOHOASSETS_SECURITY_SERVICE_NAME = "ZohoAssets";
    public static final AbstractSecurityFrameworkProvider INSTANCE;
    static {
        AbstractSecurityFrameworkProvider provider;
        try {
            // Loads the class only to probe that the framework is present; a missing class raises
            // ClassNotFoundException, a ReflectiveOperationException.
            Class.forName(SECURITY_FRAMEWORK_DETECTION_CLASS);
            SecurityFrameworkProvider serviceNameProvider = new SecurityFrameworkProvider();
            // Example: a service name of "ZohoQueue" gets the FW provider, while any other name
            // keeps the base provider, which inherits the always-false needISCSignature.
            provider = !ZOHOLOGS_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName()) && 
                !ZOHOQUEUE_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName()) && 
                    !ZOHOASSETS_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName()) ?
                serviceNameProvider : 
                    new FWSecurityFrameworkProvider(serviceNameProvider.getServiceName());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            provider = new NoOpSecurityFrameworkProvider();
        }
        
        INSTANCE = provider;
        LOGGER.log(Level.INFO, "Security framework provider loaded is {0}.", INSTANCE.getClass());
    }

    public static boolean needISCSignature(URI uri, String method) {
        return INSTANCE.needISCSignature(uri, method);
    }

    public static String sign () throws Exception {
        return INSTANCE.sign();
    }
    abstract static class AbstractSecurityFrameworkProvider {

        /**
         * Default used by the no-op and base providers, so they never request a signature.
         */
        public boolean needISCSignature(URI uri, String method) {
            return false;
        }
        public abstract String sign() throws Exception;
    }

    static class NoOpSecurityFrameworkProvider extends AbstractSecurityFrameworkProvider {
        @Override
        public String sign() {
            // Callers must check for the framework before signing, since this provider only
            // throws.
            throw new UnsupportedOperationException("Security framework not available!");
        }
    }
}
