/*
 * Condition operators that Jackson serializes with ConditionSerializer; a static map keyed by
 * constant name, filled when the class loads, lets fromValue look up a constant by its exact name.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

@JsonSerialize(using = ConditionSerializer.class)
public enum Operator {
    StringEquals,
    StringEqualsIgnoreCase,
    StringLike,
    StringNotEquals,
    StringNotEqualsIgnoreCase,
    StringNotLike,
    IpAddress,
    NotIpAddress,
    NumericEquals,
    NumericGreaterThan,
    NumericGreaterThanEquals,
    NumericLessThan,
    NumericLessThanEquals,
    NumericNotEquals,
    DateEquals,
    DateGreaterThan,
    DateGreaterThanEquals,
    DateLessThan,
    DateLessThanEquals,
    DateNotEquals;

    private static final Map<String, Operator> OPERATORS = new HashMap<>();

    public static Operator fromValue(String name) {
        // Null returns null without a lookup; an unknown or differently cased name such as
        // stringequals also returns null instead of throwing.
        return (name != null) ? OPERATORS.get(name) : null;
    }

    static {
        for (Operator o : Operator.values()) {
            OPERATORS.put(o.name(), o);
        }
    }
}
