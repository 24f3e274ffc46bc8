/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: the LessThanOrEquals comparison (see Operation).
 */
package com.manageengine.criteriamatcher.common.operation;

public class LessThanOrEquals extends Operation {

    @Override
    protected boolean test(Object expected, Object actual) {
        return compare(expected, actual) <= 0;
    }
}
