/*
 * A single shared TimerTask that reloads the service configurations from their state file on each
 * run. If a reload fails, the failure is logged and the previous settings stay in place.
 */
package com.zoho.logs.manager.agent;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodically reloads the service configurations from their state file.
 */
public class ServiceConfigurationsDataUpdater extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(ServiceConfigurationsDataUpdater.class.getName());
    /**
     * A TimerTask can be scheduled only once, so this instance can be handed to a timer only a
     * single time.
     */
    private static final ServiceConfigurationsDataUpdater INSTANCE = new ServiceConfigurationsDataUpdater();

    public static ServiceConfigurationsDataUpdater getInstance() {
        return INSTANCE;
    }

    @Override
    public void run() {
        try {
            ServiceConfigurations.loadFromStateFile();
        } catch (Exception e) {
            // Swallowing keeps the timer alive.
            LOGGER.log(Level.WARNING, "Exception while updating service configurations", e);
        }
    }
}
