package com.zoho.log360.casb.crps.ata;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class TAPollerConfig {
    private final long pollingInterval; // in seconds. How often to run the threat intel poller
    private final long initialDelay; // in seconds. Delay before starting the poller after the application starts
    /**
     * In seconds. This bounds how long stop() waits for a running poll.
     */
    private final long shutdownTimeout;
}
