/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: the GreaterThan comparison (see Operation).
 */
package com.manageengine.criteriamatcher.common.operation;

public class GreaterThan extends Operation {

    @Override
    protected boolean test(Object expected, Object actual) {
        return compare(expected, actual) > 0;
    }
}
