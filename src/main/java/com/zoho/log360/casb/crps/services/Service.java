/*
 * Lifecycle contract with a boolean-returning start and a void stop, both of which may throw.
 */
package com.zoho.log360.casb.crps.services;

public interface Service {
    boolean start() throws Exception;
    void stop() throws Exception;
}
