/*
 * Pairs a session id with its instance token.
 */
package com.zoho.log360.casb.crps.entities;

public record OrgSession(SessionId sessionId, String instanceToken) {

}
