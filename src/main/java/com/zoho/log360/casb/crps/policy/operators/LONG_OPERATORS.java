package com.zoho.log360.casb.crps.policy.operators;

/**
 * Numeric comparisons of session-policy rules, by the operation names of the rule files.
 */
public enum LONG_OPERATORS {

	EQUALS("equals"),
	NOT_EQUALS("not_equals"),
	LESS_THAN("less_than"),
	GREATER_THAN("greater_than");

	private final String operatorId;

	LONG_OPERATORS(String operatorId) {
		this.operatorId = operatorId;
	}

	/** The operation name in any case; anything else throws. */
	public static LONG_OPERATORS fromOperatorId(String operatorId) {
		for (LONG_OPERATORS operator : values()) {
			if (operator.operatorId.equalsIgnoreCase(operatorId)) {
				return operator;
			}
		}
		throw new IllegalArgumentException("Invalid long operator : " + operatorId);
	}

	/** The value as a Long; text is parsed, null stays null. */
	public static Long convertIfNeeded(Object value) {
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number number) {
			return number.longValue();
		}
		return Long.valueOf(value.toString().trim());
	}

	/** Compares the request's value with the rule's. */
	public boolean apply(Long actual, Long expected) {
		return switch (this) {
			case EQUALS -> LongEx.equals(actual, expected);
			case NOT_EQUALS -> LongEx.notEquals(actual, expected);
			case LESS_THAN -> LongEx.lessThan(actual, expected);
			case GREATER_THAN -> LongEx.greaterThan(actual, expected);
		};
	}

	@Override
	public String toString() {
		return operatorId;
	}
}
