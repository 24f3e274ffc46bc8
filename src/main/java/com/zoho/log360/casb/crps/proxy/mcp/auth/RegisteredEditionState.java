package com.zoho.log360.casb.crps.proxy.mcp.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide registered-edition flag. It is volatile so a value set on one thread is seen by
 * readers on others. False until first set; changes are logged.
 */
public final class RegisteredEditionState {

    private static final Logger log = LoggerFactory.getLogger(RegisteredEditionState.class);

    /**
     * Each read or write is a single volatile boolean access, so no lock is taken.
     */
    private static volatile boolean isRegisteredEdition = false;

    private RegisteredEditionState() {}

    public static void set(boolean registered) {
        // Only real transitions are logged; setting the same value again is silent but still
        // writes.
        if (registered != isRegisteredEdition) {
            log.info("Registered-edition flag updated: {} -> {}", isRegisteredEdition, registered);
        }
        isRegisteredEdition = registered;
    }

    /** Current value of the registered-edition flag. */
    public static boolean isRegisteredEdition() {
        return isRegisteredEdition;
    }
}
