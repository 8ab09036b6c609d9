/* Stand-in of the server's persistence layer: one row of a table; a new row of a table with a generated key holds a placeholder key (a negative Long) until it is written. */
package com.adventnet.persistence;

import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.TableMeta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Row {
    private static final long PLACEHOLDER_BASE = -1_000_000_000_000L;
    private static final AtomicLong NEXT_PLACEHOLDER = new AtomicLong(PLACEHOLDER_BASE);

    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();   // key: upper-case column name
    Map<String, Object> original;                               // values as last read/written; null for a new row

    public Row(String table) {
        this.table = table;
        for (String col : TableMeta.of(table).generatedColumns()) values.put(col, NEXT_PLACEHOLDER.decrementAndGet());
    }

    Row(String table, Map<String, Object> loaded) {
        this.table = table;
        values.putAll(loaded);
        original = new LinkedHashMap<>(loaded);
    }

    static boolean isPlaceholder(Object v) { return v instanceof Long && (Long) v <= PLACEHOLDER_BASE; }

    public Object get(String column) { return values.get(column.toUpperCase()); }

    /** Sets a value, converted to the column's type (a placeholder key is kept as it is). */
    public void set(String column, Object value) {
        values.put(column.toUpperCase(), isPlaceholder(value) ? value : QuerySQL.convert(value, TableMeta.of(table).typeOf(column)));
    }

    void snapshot() { original = new LinkedHashMap<>(values); }

    @Override public String toString() { return table + values; }
}
