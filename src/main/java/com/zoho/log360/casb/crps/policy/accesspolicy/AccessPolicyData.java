/*
 * Immutable record pairing an instance id with a name id.
 */
package com.zoho.log360.casb.crps.policy.accesspolicy;

public record AccessPolicyData(Long instanceId, String nameId) {
}
