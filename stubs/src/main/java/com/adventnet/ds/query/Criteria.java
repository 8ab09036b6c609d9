/* Stand-in of the server's persistence layer: a condition tree; leaves compare a column with a value or another column. */
package com.adventnet.ds.query;

public class Criteria {
    // leaf
    Column column;
    Object value;
    int comparator;
    boolean caseSensitive = true;
    // node
    String op;             // "AND" / "OR" (null for a leaf)
    Criteria left, right;

    public Criteria(Column column, Object value, int comparator) { this.column = column; this.value = value; this.comparator = comparator; }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) { this(column, value, comparator); this.caseSensitive = caseSensitive; }

    private Criteria(String op, Criteria left, Criteria right) { this.op = op; this.left = left; this.right = right; }

    public Criteria and(Criteria other) { return other == null ? this : new Criteria("AND", this, other); }

    public Criteria and(Column column, Object value, int comparator) { return and(new Criteria(column, value, comparator)); }

    public Criteria or(Criteria other) { return other == null ? this : new Criteria("OR", this, other); }

    /** First column named in the tree (used to find the table of a delete). */
    Column firstColumn() { return op == null ? column : left.firstColumn(); }

    @Override public String toString() { return op == null ? column + " [" + comparator + "] " + value : "(" + left + " " + op + " " + right + ")"; }
}
