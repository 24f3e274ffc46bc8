/*
 * Base for single-key rule filters. The constructor converts the configured value through the
 * subclass's castValueToOperatorType. evaluate reads the key from the request and passes the
 * string it finds to applyWith. Subclasses supply the conversion, the operator shown by toString,
 * and the comparison.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter;

import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

public abstract class DirectFilteringRule implements RuleFilter
{
	String key;
	Object value;
	public DirectFilteringRule(String key,String value)
	{
		this.key= key;
		this.value = this.castValueToOperatorType(value);
	}
	
	public abstract Object    castValueToOperatorType(Object value);
	public abstract Object    operator();
	
	public abstract boolean   applyWith(String resOfKey) throws Exception;
	
	@Override
	public boolean evaluate(ProxyRequest request)
	{
		boolean ret = false;
		try
		{
			// A key of "dummy", in any letter case, matches every request without reading it.
			if(this.key.equalsIgnoreCase("dummy"))
				return true;
	
			// A missing value, a value that is not a String, or any exception from applyWith each
			// leave the result false.
			String resOfKey = (String) request.get(this.key);
			
			if(resOfKey!=null)
				ret = this.applyWith(resOfKey);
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
		strBldr.append("${").append(key).append("}");
		strBldr.append(" ").append(operator()).append(" ");
		if(value instanceof String) 
			strBldr.append("'").append(value).append("'");
		else
			strBldr.append(value);
			
		return strBldr.toString();
	}
	
}
