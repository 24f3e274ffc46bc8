/*
 * Reads facts about the host process from system properties and from the local address.
 */
package com.zoho.logs.common.util;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    private CommonUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The OS account this process runs as.
     */
    public static String getHostAccount() {
        return System.getProperty("user.name");
    }

    public static String getHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // Any failure to resolve the local host is logged and answered with the loopback
            // address, so callers still get an address string.
            LOGGER.log(Level.WARNING, "Unable to resolve the host address", e);
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static String getUserHomeDir() {
        return System.getProperty("user.home");
    }
}
