package com.zoho.log360.casb.crps.policy.operators;

/**
 * Text comparisons of session-policy rules, by the operation names of the rule files.
 */
public enum STRING_OPERATORS {

	EQUALS("equals"),
	NOT_EQUALS("not_equals"),
	CONTAINS("contains"),
	NOT_CONTAINS("not_contains"),
	STARTS_WITH("startsWith"),
	NOT_STARTS_WITH("not_startsWith"),
	ENDS_WITH("endsWith"),
	NOT_ENDS_WITH("not_endsWith"),
	REGEX("regex");

	private final String operatorId;

	STRING_OPERATORS(String operatorId) {
		this.operatorId = operatorId;
	}

	/** The operation name in any case; anything else throws. */
	public static STRING_OPERATORS fromOperatorId(String operatorId) {
		for (STRING_OPERATORS operator : values()) {
			if (operator.operatorId.equalsIgnoreCase(operatorId)) {
				return operator;
			}
		}
		throw new IllegalArgumentException("Invalid string operator : " + operatorId);
	}

	/** The value as text; null stays null. */
	public static String convertIfNeeded(Object value) {
		return value == null ? null : value.toString();
	}

	/** Compares the request's text with the rule's. */
	public boolean apply(String actual, String expected) {
		return switch (this) {
			case EQUALS -> StringEx.equals(actual, expected);
			case NOT_EQUALS -> StringEx.not_equals(actual, expected);
			case CONTAINS -> StringEx.contains(actual, expected);
			case NOT_CONTAINS -> StringEx.not_contains(actual, expected);
			case STARTS_WITH -> StringEx.startsWith(actual, expected);
			case NOT_STARTS_WITH -> StringEx.not_startsWith(actual, expected);
			case ENDS_WITH -> StringEx.endsWith(actual, expected);
			case NOT_ENDS_WITH -> StringEx.not_endsWith(actual, expected);
			case REGEX -> StringEx.regex(actual, expected);
		};
	}

	@Override
	public String toString() {
		return operatorId;
	}
}
