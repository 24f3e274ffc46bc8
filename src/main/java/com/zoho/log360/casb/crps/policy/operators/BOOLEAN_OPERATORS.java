package com.zoho.log360.casb.crps.policy.operators;

/**
 * Joins the filters of a group. AND goes on while every filter so far matched, OR while none
 * has; default_return_value is the result of an empty group.
 */
public enum BOOLEAN_OPERATORS {

	AND(true),
	OR(false);

	public final boolean default_return_value;

	BOOLEAN_OPERATORS(boolean default_return_value) {
		this.default_return_value = default_return_value;
	}

	/** Whether the next filter can still change the result after this one. */
	public boolean canApply(boolean result) {
		return result == default_return_value;
	}

	/** "and" or "or", in any case; anything else throws. */
	public static BOOLEAN_OPERATORS fromOperatorId(String operatorId) {
		for (BOOLEAN_OPERATORS operator : values()) {
			if (operator.name().equalsIgnoreCase(operatorId)) {
				return operator;
			}
		}
		throw new IllegalArgumentException("Invalid boolean operator : " + operatorId);
	}
}
