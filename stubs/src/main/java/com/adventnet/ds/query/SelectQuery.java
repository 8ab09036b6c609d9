/* Stand-in of the server's persistence layer: a SELECT built from tables, joins, columns and criteria. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addJoin(Join join);
    void addSelectColumn(Column column);
    void addSortColumn(SortColumn sortColumn);
    void addSortColumn(SortColumn sortColumn, int index);
    void addSortColumns(List sortColumns);
    Criteria getCriteria();
    /** Names of the derived tables joined in. */
    List getDerivedTables();
    List<Column> getSelectColumns();
    List<SortColumn> getSortColumns();
    List<Table> getTableList();
    void removeSelectColumn(Column column);
    void setCriteria(Criteria criteria);
    void setDistinct(boolean distinct);
    void setGroupByClause(GroupByClause groupBy);
    void setRange(Range range);
}
