/*
 * An org's sessions; the no-argument constructor starts an empty, mutable list.
 */
package com.zoho.log360.casb.crps.entities;

import java.util.ArrayList;
import java.util.List;

public record OrgCookie(List<OrgSession> sessions) {
    public OrgCookie() {
        this(new ArrayList<>());
    }
}
