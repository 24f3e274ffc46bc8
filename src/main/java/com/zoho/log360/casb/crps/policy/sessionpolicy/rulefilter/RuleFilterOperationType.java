/*
 * Names the value types a rule filter compares: STRING or LONG.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter;

public enum RuleFilterOperationType 
{
	STRING,LONG;
	public static RuleFilterOperationType getKey(String operationType) throws Exception
	{
		// Matching ignores case, so "long" gives LONG. No match, including null, throws.
		for(RuleFilterOperationType enumValue:RuleFilterOperationType.values())
		{
			if(enumValue.name().equalsIgnoreCase(operationType))
				return enumValue;
		}
		throw new Exception("Invalid Rule Filter Opertaion Type : "+operationType);
	}
}
