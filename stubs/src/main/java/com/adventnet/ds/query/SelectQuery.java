// Stand-in for the product framework's query API (com.adventnet.ds.query): a select on one table.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addSortColumns(List<SortColumn> sortColumns);

    void setCriteria(Criteria criteria);

    Table getTable();

    List<Column> getSelectColumns();

    List<SortColumn> getSortColumns();

    Criteria getCriteria();
}
