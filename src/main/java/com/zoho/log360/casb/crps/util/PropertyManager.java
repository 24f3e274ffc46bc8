/*
 * Reads or writes a single key in a properties file. Each call builds a fresh file-based builder,
 * so nothing is cached between calls and every read loads the file again.
 */
package com.zoho.log360.casb.crps.util;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.sync.ReadWriteSynchronizer;

public final class PropertyManager {

    private PropertyManager() {

    }

    /**
     * Loads the whole file, sets the key (replacing any existing value) and writes the file back;
     * a load or save failure surfaces as ConfigurationException.
     */
    public static void updatePropety(String propertyFilePath, String key, String value) throws ConfigurationException {
        FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
                new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
                        .configure(new Parameters()
                        .properties()
                        .setFileName(propertyFilePath)
                        .setThrowExceptionOnMissing(true)
                        .setSynchronizer(new ReadWriteSynchronizer()));

        Configuration config = builder.getConfiguration();
        config.setProperty(key, value);
        // Writes the configuration obtained above back to propertyFilePath; without this call the
        // change stays in memory only.
        builder.save();
    }

    public static String getProperty(String propertyFilePath, String key) throws ConfigurationException {
        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
                new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
                        .configure(params.properties()
                                .setFileName(propertyFilePath)
                                .setThrowExceptionOnMissing(true)
                                .setSynchronizer(new ReadWriteSynchronizer())
                        );
        PropertiesConfiguration config = builder.getConfiguration();
        // With throw-on-missing enabled, an absent key raises NoSuchElementException instead of
        // returning null.
        return config.getString(key);
    }

}
