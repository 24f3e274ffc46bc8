/*
 * Names the element and attribute keys of the policy XML.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher;

public enum RuleConfKey {

	POLICY, DOMAIN_FILTER, METADATA_HOLDER,REQUEST_FILTER, HOLDER, CONTENT_FILTER, ACTIONS_LIST, ACTION,

	DIRECT, GROUP, CONDITION, OPERATION_TYPE, OPERATION, FIELDNAME, FIELDVALUE,
	
	NAME, VALUE,
	
	FILENAME_HOLDER,FILENAME_FROM_PAYLOAD,FILESIZE_HOLDER,FILESIZE_FROM_PAYLOAD;

	public String key() {
		// Attribute lookups use this lower-case form; for example, OPERATION_TYPE becomes
		// "operation_type".
		return name().toLowerCase();
	}

	public static RuleConfKey getKey(String confKey) throws Exception {
		for (RuleConfKey enumValue: values()) {
			// Matching is case-insensitive, and an unknown name throws instead of returning null.
			if (enumValue.name().equalsIgnoreCase(confKey)) {
				return enumValue;
			}
		}
		throw new Exception("Invalid Rule Conf Key : " + confKey);
	}

}
