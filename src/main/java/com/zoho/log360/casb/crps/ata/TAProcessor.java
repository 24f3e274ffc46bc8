/*
 * One unit of polling work, run by TAWorker on every cycle.
 */
package com.zoho.log360.casb.crps.ata;

public interface TAProcessor {
    void doWork();
}
