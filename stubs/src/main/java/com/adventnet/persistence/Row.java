// Stand-in for the product framework's database layer (com.adventnet.persistence): one row of a table, by column name.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Set<String> getColumns() {
        return values.keySet();
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
