/*
 * Enumerates the two threat file kinds, FULL and UPDATE.
 */
package com.zoho.log360.casb.crps.entities;

public enum ThreatFileType {
    FULL,
    UPDATE
}
