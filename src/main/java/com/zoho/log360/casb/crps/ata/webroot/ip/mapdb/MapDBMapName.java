/*
 * Names of the two trees: per-IP threat data and address ranges.
 */
package com.zoho.log360.casb.crps.ata.webroot.ip.mapdb;

public class MapDBMapName {

    public static final String IP = "IP";
    public static final String IP_RANGE = "IP_RANGE";
}
