/* Stand-in of the server's persistence layer: a join by column pairs or by a Criteria, to a table or a derived table. */
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final String baseTable;
    final String refTable;
    final DerivedTable derived;
    final String[] baseColumns, refColumns;
    final Criteria criteria;
    final int type;

    public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, int type) {
        this(baseTable, refTable, null, baseColumns, refColumns, null, type);
    }

    public Join(String baseTable, String refTable, Criteria criteria, int type) {
        this(baseTable, refTable, null, null, null, criteria, type);
    }

    public Join(Table baseTable, DerivedTable derived, String[] baseColumns, String[] refColumns, int type) {
        this(baseTable.name, derived.name, derived, baseColumns, refColumns, null, type);
    }

    public Join(Table baseTable, DerivedTable derived, Criteria criteria, int type) {
        this(baseTable.name, derived.name, derived, null, null, criteria, type);
    }

    private Join(String baseTable, String refTable, DerivedTable derived, String[] baseColumns, String[] refColumns, Criteria criteria, int type) {
        this.baseTable = baseTable; this.refTable = refTable; this.derived = derived;
        this.baseColumns = baseColumns; this.refColumns = refColumns; this.criteria = criteria; this.type = type;
    }
}
