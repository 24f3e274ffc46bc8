/*
 * Holds one parsed policy rule: its name, the request filter that decides whether a proxied
 * request matches, and its metadata holder. The name and filter setters return this for chaining.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher;

import com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter.RuleFilter;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

public class Rule {

	private RuleFilter domainFilter = null;

	private RuleFilter requestFilter = null;

	private String ruleName = null;

	private MetadataHolder metadataHolder = null;

	/**
	 * @return the ruleName
	 */
	public String ruleName() {
		return ruleName;
	}

	/**
	 * @param ruleName the ruleName to set
	 */
	public Rule setRuleName(String ruleName) {
		this.ruleName = ruleName;
		return this;
	}

	public Rule setRequestFilter(RuleFilter requestFilter) {
		this.requestFilter = requestFilter;
		return this;
	}

	public void setMetadataHolder(MetadataHolder holder) {
		this.metadataHolder = holder;
	}
	
	public MetadataHolder getMetadataHolder() {
		return this.metadataHolder;
	}

	public boolean evaluateRequest(ProxyRequest request) {
		// The request filter must be set before this is called, because it is dereferenced
		// directly.
		return requestFilter.evaluate(request);
	}

}
