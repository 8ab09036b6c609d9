/* Stand-in of the server's persistence layer: a table named in a query. */
package com.adventnet.ds.query;

public class Table {
    final String name;

    public Table(String name) { this.name = name; }

    public static Table getTable(String name) { return new Table(name); }


    @Override public boolean equals(Object o) { return o instanceof Table && ((Table) o).name.equalsIgnoreCase(name); }

    @Override public int hashCode() { return name.toLowerCase().hashCode(); }

    @Override public String toString() { return name; }
}
