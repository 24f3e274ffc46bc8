/*
 * Combines child RuleFilters under one BOOLEAN_OPERATORS value, evaluating them in order and
 * rendering them as a parenthesized expression.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter;

import com.zoho.log360.casb.crps.policy.operators.BOOLEAN_OPERATORS;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

public class GroupFilteringRule implements RuleFilter  
{
	RuleFilter[] filters;
	BOOLEAN_OPERATORS operator;
	public GroupFilteringRule(RuleFilter[] filters , BOOLEAN_OPERATORS operator)
	{
		this.filters = filters;
		this.operator = operator;
	}
	
	@Override
	public boolean evaluate(ProxyRequest request)
	{
		boolean ret = operator.default_return_value;
		try
        {
			// Starts from the operator's default and stops once canApply rejects the current
			// result, so the outcome is the result of the last filter evaluated. An empty array
			// returns the default.
			for(int i=0;i<filters.length && operator.canApply(ret);i++)
			{
				ret = filters[i].evaluate(request);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder();

		for(int i=0;i<filters.length;i++)
		{
			if(strBldr.length()>0)
				strBldr.append(" ").append(operator).append(" ");
			
			strBldr.append(filters[i]);
		}
		// Two children render as "( A op B )".
		return "( "+strBldr+" )";
	}

}
