/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: one comparison of a criterion's expected value with the data's actual value.
 * Numbers (or text that parses as a number) compare as numbers, other values as text ignoring
 * case. An actual value that is a collection or JSON array matches when one of its elements does.
 */
package com.manageengine.criteriamatcher.common.operation;

import java.math.BigDecimal;
import java.util.Collection;

import org.json.JSONArray;

public abstract class Operation {

    public boolean match(Object expectedValue, Object actualValue) {
        if (expectedValue == null || actualValue == null) {
            return false;
        }
        if (actualValue instanceof JSONArray array) {
            actualValue = array.toList();
        }
        if (actualValue instanceof Collection<?> values) {
            return values.stream().anyMatch(value -> value != null && test(expectedValue, value));
        }
        return test(expectedValue, actualValue);
    }

    protected abstract boolean test(Object expected, Object actual);

    /** Negative when actual comes before expected, zero when equal, positive after. */
    protected static int compare(Object expected, Object actual) {
        BigDecimal expectedNumber = number(expected);
        BigDecimal actualNumber = number(actual);
        if (expectedNumber != null && actualNumber != null) {
            return actualNumber.compareTo(expectedNumber);
        }
        return text(actual).compareTo(text(expected));
    }

    protected static String text(Object value) {
        return String.valueOf(value).toLowerCase();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
