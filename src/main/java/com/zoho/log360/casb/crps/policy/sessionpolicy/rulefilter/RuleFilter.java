/*
 * Contract for a rule that decides whether a proxy request matches.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter;

import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

public interface RuleFilter 
{
	public boolean evaluate(ProxyRequest request);
	
	
}
