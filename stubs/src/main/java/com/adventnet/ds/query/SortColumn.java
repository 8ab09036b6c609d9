/* Stand-in of the server's persistence layer: an ORDER BY entry. */
package com.adventnet.ds.query;

public class SortColumn {
    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) { this.column = column; this.ascending = ascending; }

    public SortColumn(String table, String column, boolean ascending) { this(new Column(table, column), ascending); }

    public Object getColumnName() { return column.columnName; }

    public boolean isAscending() { return ascending; }
}
