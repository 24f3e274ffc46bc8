/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: the EndsWith comparison (see Operation).
 */
package com.manageengine.criteriamatcher.common.operation;

public class EndsWith extends Operation {

    @Override
    protected boolean test(Object expected, Object actual) {
        return text(actual).endsWith(text(expected));
    }
}
