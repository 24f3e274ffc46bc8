package com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter;

import com.zoho.log360.casb.crps.policy.operators.STRING_OPERATORS;

/**
 * Text rule. The request value is passed to the operator as read, without conversion.
 */
public class StringDirectFilter extends DirectFilteringRule 
{
	STRING_OPERATORS operator;

	public StringDirectFilter(String key, STRING_OPERATORS operator,String value)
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
	public Object castValueToOperatorType(Object value)
	{
		return STRING_OPERATORS.convertIfNeeded(value);
	}

	@Override
	public boolean applyWith(String resOfKey) throws Exception 
	{
		// The stored value is cast to String. If convertIfNeeded returned another type, this
		// throws, and evaluate reports no match.
		return operator.apply(resOfKey,(String)this.value);
	}

	
}
