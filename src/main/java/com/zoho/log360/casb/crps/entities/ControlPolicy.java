/*
 * Represents a control policy whose conditions string is parsed into a criteria tree and matched
 * against a JSON request. matchAgainst returns false when conditions are empty. Otherwise it
 * parses the conditions with splitWithOperators, wraps the request's top-level keys in a MapData
 * container, and lets MethodBasedMatcher decide. splitWithOperators is recursive: it strips one
 * enclosing pair of parentheses, turns text without "(" into a single key-comparator-value leaf,
 * and otherwise splits on AND/OR found outside all parentheses.
 */
package com.zoho.log360.casb.crps.entities;

import com.manageengine.criteriamatcher.common.datacontainer.DataContainer;
import com.manageengine.criteriamatcher.common.datacontainer.MapData;
import com.manageengine.criteriamatcher.core.data.Criteria;
import com.manageengine.criteriamatcher.core.methodmatcher.MethodBasedMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public record ControlPolicy(long id, String name, String type, String severity, long action, String conditions) {
    /**
     * level orders the severities from 1 (LOW) to 3 (HIGH).
     */
    public enum Severity {
        LOW(1, "low"),
        MEDIUM(2, "medium"),
        HIGH(3, "high");
        public final int level;
        public final String displayName;

        Severity(int level, String displayName) {
            this.level = level;
            this.displayName = displayName;
        }
    }

    public boolean matchAgainst(JSONObject policyInput) {
        if (conditions.isEmpty()) {
            return false;
        }
        // The conditions are parsed again on every call, so the criteria tree is not cached.
        Criteria accessCriteria = splitWithOperators(conditions);
        MethodBasedMatcher methodBasedMatcher = new MethodBasedMatcher(accessCriteria);
        DataContainer dataContainer = match(policyInput);
        return methodBasedMatcher.match(dataContainer);
    }

    public static Criteria splitWithOperators(String condition) {
        Criteria criteria = null;
        condition = condition.trim();
        // "((a = 1) AND (b = 2))" loses its outer pair, while "(a = 1) AND (b = 2)" keeps its own
        // because depth returns to 0 before the end.
        if (condition.startsWith("(") && condition.endsWith(")") && enclosedByOuterParentheses(condition)) {
            condition = condition.substring(1, condition.length() - 1);
        }
        // Several terms must each be in parentheses. "a = 1 AND b = 2" lands here as key "a",
        // comparator "=", value "1 AND b = 2". Fewer than two tokens makes remove(0) throw.
        if (!condition.contains("(")) {
            List<String> criteriaParams = new ArrayList<>(Arrays.asList(condition.split(" ")));
            String key = criteriaParams.remove(0); // key
            String comparator = criteriaParams.remove(0); // comparator
            String value = String.join(" ", criteriaParams); // value with spaces possible
            // "count > 10" gives Long 10 and "score >= 2.5" gives Double 2.5; anything not
            // parsable stays a String.
            criteria = new Criteria(key, convertToNumber(key, value)
                    ? (value.contains(".") ? (Object) Double.parseDouble(value) : (Object) Long.parseLong(value))
                    : value, comparator);
        } else {
            int parenthesisCount = 0;
            // The loop keeps scanning after a match, so each operator further left replaces the
            // criteria. For "(x) AND (y) OR (z)", the final split is (x) AND ((y) OR (z)).
            for (int index = condition.length() - 1; index >= 0; index--) {
                char c = condition.charAt(index);
                if (c == ')') {
                    parenthesisCount++;
                } else if (c == '(') {
                    parenthesisCount--;
                } else if (parenthesisCount == 0 && (c == 'A' || c == 'O') && index >= 3) {
                    // Three characters cover "AND" or "OR " followed by a space; trim drops the
                    // trailing space in the OR case.
                    String operator = condition.substring(index, index + 3).trim();
                    String left = condition.substring(0, index).trim();
                    String right = condition.substring(index + 3).trim();
                    Criteria leftCriteria = splitWithOperators(left);
                    Criteria rightCriteria = splitWithOperators(right);
                    if (operator.equalsIgnoreCase("AND")) {
                        criteria = leftCriteria.and(rightCriteria);
                    } else {
                        criteria = leftCriteria.or(rightCriteria);
                    }
                }
            }
        }
        return criteria;
    }

    /**
     * Only top-level keys are copied; nested values stay as the JSON objects or arrays they were.
     */
    public static DataContainer match(JSONObject request) {
        Map<String, Object> logDataMap = new HashMap<>();
        for (String logKey : request.keySet()) {
            logDataMap.put(logKey, request.get(logKey));
        }
        return new MapData(logDataMap);
    }

    private static boolean enclosedByOuterParentheses(String condition) {
        int depth = 0;
        for (int i = 0; i < condition.length(); i++) {
            char c = condition.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0 && i < condition.length() - 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * access_ipAddr values stay text even when parsable as numbers.
     */
    private static boolean convertToNumber(String key, String value) {
        return NumberUtils.isParsable(value) && !key.equalsIgnoreCase("access_ipAddr");
    }
}
