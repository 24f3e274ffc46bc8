/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: evaluates a criteria tree against data, AND and OR short-circuiting.
 */
package com.manageengine.criteriamatcher.core.methodmatcher;

import com.manageengine.criteriamatcher.common.datacontainer.DataContainer;
import com.manageengine.criteriamatcher.core.data.Criteria;

public class MethodBasedMatcher {

    private final Criteria criteria;

    public MethodBasedMatcher(Criteria criteria) {
        this.criteria = criteria;
    }

    public boolean match(DataContainer data) {
        return match(criteria, data);
    }

    private static boolean match(Criteria criteria, DataContainer data) {
        if (criteria == null) {
            return false;
        }
        if (criteria.getCriterion() != null) {
            return criteria.getCriterion().matches(data.get(criteria.getCriterion().getKey()));
        }
        boolean left = match(criteria.getLeftCriteria(), data);
        if (criteria.getConnector() == Criteria.Connector.OR) {
            return left || match(criteria.getRightCriteria(), data);
        }
        return left && match(criteria.getRightCriteria(), data);
    }
}
