/* Stand-in of the server's persistence layer: column types, primary key, generated columns and parent tables of a table, read once from PostgreSQL metadata. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TableMeta {
    /** One column: its name in upper case (as the code writes it) and its java.sql.Types type. */
    public static final class Col {
        public final String name;
        public final int sqlType;
        public final boolean generated;
        Col(String name, int sqlType, boolean generated) { this.name = name; this.sqlType = sqlType; this.generated = generated; }
    }

    private static final Map<String, TableMeta> CACHE = new ConcurrentHashMap<>();

    public final String table;
    public final Map<String, Col> columns = new LinkedHashMap<>();   // key: lower-case name
    public final List<String> primaryKey = new ArrayList<>();        // upper-case names
    public final Set<String> parents = new HashSet<>();              // lower-case referenced tables
    private int depth = -1;

    private TableMeta(String table) { this.table = table; }

    public static TableMeta of(String table) {
        String key = table.toLowerCase();
        TableMeta m = CACHE.get(key);
        if (m != null) return m;
        m = load(key);
        if (m.exists()) CACHE.put(key, m);
        return m;
    }

    /** Forgets what was read (after a schema change). */
    public static void clear() { CACHE.clear(); }

    public boolean exists() { return !columns.isEmpty(); }

    public Col column(String name) { return name == null ? null : columns.get(name.toLowerCase()); }

    /** java.sql.Types of a column, 0 when unknown. */
    public int typeOf(String name) { Col c = column(name); return c == null ? 0 : c.sqlType; }

    public List<String> generatedColumns() {
        List<String> list = new ArrayList<>();
        for (Col c : columns.values()) if (c.generated) list.add(c.name);
        return list;
    }

    /** 0 for a table referencing no other table, else 1 + the depth of its deepest parent. */
    public int depth() {
        if (depth < 0) {
            depth = 0;  // guards against cycles while computing
            int d = 0;
            for (String p : parents) if (!p.equals(table)) d = Math.max(d, of(p).depth() + 1);
            depth = d;
        }
        return depth;
    }

    private static TableMeta load(String table) {
        TableMeta m = new TableMeta(table);
        try {
            Connection con = RelationalAPI.getInstance().getConnection();
            DatabaseMetaData md = con.getMetaData();
            String schema = con.getSchema();
            try (ResultSet rs = md.getColumns(null, schema, table, null)) {
                while (rs.next()) {
                    if (!table.equals(rs.getString("TABLE_NAME"))) continue;
                    String name = rs.getString("COLUMN_NAME");
                    String def = rs.getString("COLUMN_DEF");
                    boolean gen = "YES".equals(rs.getString("IS_AUTOINCREMENT")) || (def != null && def.startsWith("nextval("));
                    m.columns.put(name.toLowerCase(), new Col(name.toUpperCase(), rs.getInt("DATA_TYPE"), gen));
                }
            }
            try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
                Map<Integer, String> byPos = new java.util.TreeMap<>();
                while (rs.next()) if (table.equals(rs.getString("TABLE_NAME"))) byPos.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
                m.primaryKey.addAll(byPos.values());
            }
            try (ResultSet rs = md.getImportedKeys(null, schema, table)) {
                while (rs.next()) if (table.equals(rs.getString("FKTABLE_NAME"))) m.parents.add(rs.getString("PKTABLE_NAME").toLowerCase());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the metadata of table " + table, e);
        }
        return m;
    }
}
