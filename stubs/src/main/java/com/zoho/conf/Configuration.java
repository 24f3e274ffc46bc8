package com.zoho.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the outside settings class com.zoho.conf.Configuration, which no registry serves.
 * A key is read from the system properties first, then from the file named by the system property
 * com.zoho.conf.file (default: resources/properties/configuration.properties under the working
 * directory).
 */
public class Configuration {

    private static final Properties FILE = load();

    private static Properties load() {
        Properties props = new Properties();
        File file = new File(System.getProperty("com.zoho.conf.file",
                System.getProperty("user.dir") + "/resources/properties/configuration.properties"));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return props;
    }

    public static String getString(String key) {
        return System.getProperty(key, FILE.getProperty(key));
    }

    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * -1 when the key is absent.
     */
    public static Integer getInteger(String key) {
        String value = getString(key);
        return value == null ? -1 : Integer.valueOf(value.trim());
    }
}
