/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: a tree of conditions, each leaf a Criterion, each inner node an AND or OR of
 * two subtrees.
 */
package com.manageengine.criteriamatcher.core.data;

public class Criteria {

    public enum Connector { AND, OR }

    private final Criterion criterion;
    private final Connector connector;
    private final Criteria leftCriteria;
    private final Criteria rightCriteria;

    public Criteria(String key, Object value, String comparator) {
        this(new Criterion(key, value, comparator), null, null, null);
    }

    private Criteria(Criterion criterion, Connector connector, Criteria left, Criteria right) {
        this.criterion = criterion;
        this.connector = connector;
        this.leftCriteria = left;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria other) {
        return new Criteria(null, Connector.AND, this, other);
    }

    public Criteria or(Criteria other) {
        return new Criteria(null, Connector.OR, this, other);
    }

    /** The leaf's condition; null for an AND or OR node. */
    public Criterion getCriterion() {
        return criterion;
    }

    public Connector getConnector() {
        return connector;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }
}
