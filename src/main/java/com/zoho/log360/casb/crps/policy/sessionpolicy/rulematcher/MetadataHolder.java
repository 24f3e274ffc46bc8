/*
 * Payload flags and holder names for a rule's file name and size.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher;

public record MetadataHolder(boolean filenameFromPayload, boolean filesizeFromPayload, String filenameHolder,
		String filesizeHolder) {

}
