/*
 * Rule filter that compares the request value with the configured value as Longs, using a
 * LONG_OPERATORS comparison.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter;

import com.zoho.log360.casb.crps.policy.operators.LONG_OPERATORS;

public class LongDirectFilter extends DirectFilteringRule 
{
	LONG_OPERATORS operator;

	public LongDirectFilter(String key, LONG_OPERATORS operator,String value)
	{
		super(key, value);
		this.operator = operator;
	}

	@Override
	public Object operator()
	{
		return this.operator;
	}

	@Override
	public Long castValueToOperatorType(Object value)
	{
		return LONG_OPERATORS.convertIfNeeded(value);
	}
	@Override
	public boolean applyWith(String resOfKey) throws Exception 
	{
		// The request string goes through the same conversion as the configured value, and the
		// request value is passed to apply first.
		Long resOfKeyLong = this.castValueToOperatorType(resOfKey);
		return operator.apply(resOfKeyLong,(Long)this.value);
	}

	

	
	
}
