/* Stand-in of the server's persistence layer: the SelectQuery implementation (SQL is made by QuerySQL). */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    final Table baseTable;
    final List<Join> joins = new ArrayList<>();
    final List<Column> selectColumns = new ArrayList<>();
    final List<SortColumn> sortColumns = new ArrayList<>();
    Criteria criteria;
    GroupByClause groupBy;
    boolean distinct;
    Range range;

    public SelectQueryImpl(Table baseTable) { this.baseTable = baseTable; }

    public void addJoin(Join join) { joins.add(join); }

    public void addSelectColumn(Column column) { selectColumns.add(column); }

    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }

    public void addSortColumn(SortColumn sortColumn, int index) { sortColumns.add(Math.min(Math.max(index, 0), sortColumns.size()), sortColumn); }

    @SuppressWarnings("unchecked")
    public void addSortColumns(List list) { sortColumns.addAll(list); }

    public Criteria getCriteria() { return criteria; }

    public List getDerivedTables() {
        List<String> names = new ArrayList<>();
        for (Join j : joins) if (j.derived != null) names.add(j.derived.name);
        return names;
    }

    public List<Column> getSelectColumns() { return selectColumns; }

    public List<SortColumn> getSortColumns() { return sortColumns; }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) {
            if (j.derived == null && !tables.contains(new Table(j.refTable))) tables.add(new Table(j.refTable));
        }
        return tables;
    }

    public void removeSelectColumn(Column column) { selectColumns.removeIf(c -> c == column || c.equals(column)); }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }

    public void setDistinct(boolean distinct) { this.distinct = distinct; }

    public void setGroupByClause(GroupByClause groupBy) { this.groupBy = groupBy; }

    public void setRange(Range range) { this.range = range; }
}
