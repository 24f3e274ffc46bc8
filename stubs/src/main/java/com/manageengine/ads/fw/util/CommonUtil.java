// Stand-in for the host product framework's CommonUtil: the product's identity from
// resources/properties/community-host.properties, its database (Persistence over JDBC) and a plain-text response.
package com.manageengine.ads.fw.util;

import com.adventnet.persistence.Persistence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

public class CommonUtil {
    private static final String SETTINGS = "resources/properties/community-host.properties";
    private static final Persistence PERSISTENCE = new Persistence();

    /** The host product's settings, read on each call. */
    public static Properties getProductSettings() {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    public static String getProductName() {
        return getProductSettings().getProperty("product.name");
    }

    public static String getProductDisplayName() {
        return getProductSettings().getProperty("product.display.name");
    }

    public static String getProductTagName() {
        return getProductSettings().getProperty("product.tag");
    }

    public static String getBuildNumber() {
        return getProductSettings().getProperty("build.number");
    }

    public static String getProductVerion() {
        return getProductSettings().getProperty("product.version");
    }

    /** The running JVM's data model, e.g. "64bit". */
    public static String getBuildArchitecture() {
        return System.getProperty("sun.arch.data.model") + "bit";
    }

    public static void setResponseText(HttpServletResponse response, String text) {
        try {
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
