// Stand-in for the product framework's query API (com.adventnet.ds.query): a condition on one column.
// Comparator 0 is "equal", the only one the callers use.
package com.adventnet.ds.query;

public class Criteria {
    public static final int EQUAL = 0;

    private final Column column;
    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != EQUAL) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }
}
