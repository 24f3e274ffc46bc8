// Stand-in for the product framework's query API (com.adventnet.ds.query): a column of a table; "*" names all columns.
package com.adventnet.ds.query;

public class Column {
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public String getColumnName() {
        return columnName;
    }
}
