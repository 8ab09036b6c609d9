/* Stand-in of the server's persistence layer: a sub-query joined under an alias. */
package com.adventnet.ds.query;

public class DerivedTable {
    final String name;
    final SelectQuery query;

    public DerivedTable(String name, SelectQuery query) { this.name = name; this.query = query; }

    @Override public String toString() { return name; }
}
