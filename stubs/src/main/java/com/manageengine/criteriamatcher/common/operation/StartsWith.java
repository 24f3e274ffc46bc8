/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: the StartsWith comparison (see Operation).
 */
package com.manageengine.criteriamatcher.common.operation;

public class StartsWith extends Operation {

    @Override
    protected boolean test(Object expected, Object actual) {
        return text(actual).startsWith(text(expected));
    }
}
