/*
 * Stand-in for the threat-intel lookup library (com.zoho.security.tip), which no registry serves:
 * the indicator sets TIPAgent can load. Each is read from the files of the TIPAgent directory
 * whose names start with the set's name in lower case, e.g. "ipv4.csv".
 */
package com.zoho.security.tip;

public enum Indicators {
    COMMUNITY_FILEHASH_MAIN(false),
    COMMUNITY_FILEHASH_DAILY(false),
    IPV4(true),
    IPV6(true);

    final boolean ip;

    Indicators(boolean ip) {
        this.ip = ip;
    }
}
