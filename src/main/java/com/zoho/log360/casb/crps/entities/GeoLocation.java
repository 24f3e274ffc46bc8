/*
 * A client IP address with its country code, timezone, location, ipAddrRep value and IP
 * categories.
 */
package com.zoho.log360.casb.crps.entities;

public record GeoLocation(String ipAddr,
                          String countryCode,
                          String timezone,
                          String location,
                          int ipAddrRep,
                          String ipCategories) {

}
