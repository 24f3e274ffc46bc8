// Stand-in for the product framework's database layer (com.adventnet.persistence): rows of one or more tables,
// as read by a query or to be written by DataAccess.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();

    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), name -> new ArrayList<>()).add(row);
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(tables.getOrDefault(tableName, List.of())).iterator();
    }

    public void updateRow(Row row) throws DataAccessException {
        List<Row> rows = tables.getOrDefault(row.getTableName(), new ArrayList<>());
        int index = rows.indexOf(row);
        if (index < 0) {
            throw new DataAccessException("Row is not in this data object: " + row);
        }
        rows.set(index, row);
    }

    public Set<String> getTableNames() {
        return tables.keySet();
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
