/* Stand-in of the server's persistence layer: the DataObject implementation: rows per table (in the order read), and the added, blindly updated and deleted rows; changed loaded rows are found by comparing with what was read. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QuerySQL;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {
    final Map<String, List<Row>> tables = new LinkedHashMap<>();   // key: lower-case table name
    final List<Row> added = new ArrayList<>();
    final List<Row> blind = new ArrayList<>();
    final List<Row> deleted = new ArrayList<>();
    private final Map<List<Object>, Row> loadedKeys = new java.util.HashMap<>();

    public WritableDataObject() { }

    private List<Row> list(String table) { return tables.computeIfAbsent(table.toLowerCase(), k -> new ArrayList<>()); }

    private List<Row> rowsOf(String table) {
        List<Row> l = tables.get(table.toLowerCase());
        return l == null ? List.of() : l;
    }

    private boolean holds(Row row) {
        for (Row r : rowsOf(row.table)) if (r == row) return true;
        return false;
    }

    /** Adds a row read from the database unless a row with the same key was read already. */
    void load(Row row, List<Object> key) {
        if (loadedKeys.putIfAbsent(key, row) == null) list(row.table).add(row);
    }

    public void addRow(Row row) {
        if (holds(row)) return;
        list(row.table).add(row);
        if (row.original == null) added.add(row);
    }

    public boolean containsTable(String table) { return !rowsOf(table).isEmpty(); }

    public void deleteRow(Row row) {
        list(row.table).removeIf(r -> r == row);
        if (added.removeIf(r -> r == row)) return;
        blind.removeIf(r -> r == row);
        if (row.original == null) row.snapshot();
        deleted.add(row);
    }

    public void deleteRows(String table, Criteria criteria) {
        for (Row r : new ArrayList<>(rowsOf(table))) if (criteria == null || QuerySQL.matches(criteria, r::get)) deleteRow(r);
    }

    public Row getFirstRow(String table) { return getRow(table); }

    public Object getFirstValue(String table, String column) {
        Row r = getRow(table);
        return r == null ? null : r.get(column);
    }

    public Row getRow(String table) { return getRow(table, null); }

    public Row getRow(String table, Criteria criteria) {
        for (Row r : rowsOf(table)) if (criteria == null || QuerySQL.matches(criteria, r::get)) return r;
        return null;
    }

    public Iterator getRows(String table) { return getRows(table, null); }

    public Iterator getRows(String table, Criteria criteria) {
        List<Row> out = new ArrayList<>();
        for (Row r : rowsOf(table)) if (criteria == null || QuerySQL.matches(criteria, r::get)) out.add(r);
        return out.iterator();
    }

    public Object getValue(String table, String column, Criteria criteria) {
        Row r = getRow(table, criteria);
        return r == null ? null : r.get(column);
    }

    public boolean isEmpty() {
        for (List<Row> l : tables.values()) if (!l.isEmpty()) return false;
        return true;
    }

    public void updateBlindly(Row row) {
        if (holds(row)) return;
        list(row.table).add(row);
        blind.add(row);
    }

    public void updateRow(Row row) {
        if (!holds(row)) updateBlindly(row);
    }

    /** The rows as JSON: {"Table": [{"COLUMN": value, ...}, ...], ...}. */
    @Override public String toString() {
        JSONObject json = new JSONObject();
        for (List<Row> l : tables.values()) {
            if (l.isEmpty()) continue;
            JSONArray array = new JSONArray();
            for (Row r : l) {
                JSONObject o = new JSONObject();
                for (Map.Entry<String, Object> e : r.values.entrySet()) o.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
                array.put(o);
            }
            json.put(l.get(0).table, array);
        }
        return json.toString();
    }
}
