/*
 * Builds the poller's timing settings from ata.properties; shutdownDelay supplies shutdownTimeout.
 */
package com.zoho.log360.casb.crps.ata;

public class TAPollerConfigCreator {
    private static final TAConfigProps CONFIG_PROPS = TAConfigProps.props();

    public TAPollerConfig create() {
        return TAPollerConfig.builder()
                .initialDelay(CONFIG_PROPS.initialDelay())
                .pollingInterval(CONFIG_PROPS.pollingInterval())
                .shutdownTimeout(CONFIG_PROPS.shutdownDelay())
                .build();
    }
}
