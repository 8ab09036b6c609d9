/* Stand-in of the server's persistence layer: rows of several tables, answered in memory, with the changes to write. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {
    void addRow(Row row);
    boolean containsTable(String table);
    void deleteRow(Row row);
    void deleteRows(String table, Criteria criteria);
    Row getFirstRow(String table);
    Object getFirstValue(String table, String column);
    Row getRow(String table);
    Row getRow(String table, Criteria criteria);
    Iterator getRows(String table);
    Iterator getRows(String table, Criteria criteria);
    Object getValue(String table, String column, Criteria criteria);
    boolean isEmpty();
    void updateBlindly(Row row);
    void updateRow(Row row);
}
