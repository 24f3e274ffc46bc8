/*
 * Ties a geolocation to user sessions; the one-argument constructor starts an empty, mutable
 * session list.
 */
package com.zoho.log360.casb.crps.entities;

import java.util.ArrayList;
import java.util.List;

public record GlobalCookie(GeoLocation geoLocation, List<UserSession> sessions) {

    public GlobalCookie(GeoLocation geoLocation) {
        this(geoLocation, new ArrayList<>());
    }
}
