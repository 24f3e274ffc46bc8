/*
 * Inverts the library Contains operator: any pair Contains accepts is rejected, and any pair it
 * rejects is accepted.
 */
package com.zoho.log360.casb.crps.policy.operators;

import com.manageengine.criteriamatcher.common.operation.Contains;

public class NotContains extends Contains {

	@Override
	public boolean match(Object expectedValue, Object actualValue) {
		return !super.match(expectedValue, actualValue);
	}
}
