/*
 * Pairs a created session's id with its matching cookie entry.
 */
package com.zoho.log360.casb.crps.routes.handlers.access;

import com.zoho.log360.casb.crps.entities.SessionId;

public record CreatedSession(SessionId sessionId, String cookieEntry) {}
