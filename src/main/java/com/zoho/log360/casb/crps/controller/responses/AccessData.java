/*
 * Pairs a session identity with its access metadata in one response.
 */
package com.zoho.log360.casb.crps.controller.responses;

import com.zoho.log360.casb.crps.entities.AccessMetaData;
import com.zoho.log360.casb.crps.entities.SessionIdentity;

public record AccessData(SessionIdentity identity, AccessMetaData metaData) {

}
