/* Stand-in of the server's persistence layer: reads DataObjects and writes their changes, runs update and delete queries (the object SyMUtil.getPersistence() returns). */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.TableMeta;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

public class Persistence {
    private static final Logger LOG = Logger.getLogger(Persistence.class.getName());
    private static final Persistence INSTANCE = new Persistence();

    public static Persistence getInstance() { return INSTANCE; }

    private static Connection con() { return RelationalAPI.getInstance().getConnection(); }

    public DataObject constructDataObject() { return new WritableDataObject(); }

    // ------------------------------------------------------------------ reading

    public DataObject get(SelectQuery query) throws DataAccessException {
        try {
            return toDataObject(QuerySQL.select(query));
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Query failed: " + e.getMessage(), e);
        }
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        try {
            return toDataObject(QuerySQL.selectTable(table, criteria));
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Query failed: " + e.getMessage(), e);
        }
    }

    /** Splits each result row into one row per table (columns of no table are left out), keyed by primary key. */
    private static DataObject toDataObject(QuerySQL.Stmt stmt) throws SQLException {
        LOG.fine(stmt.sql);
        List<Object[]> result = QuerySQL.rows(con(), stmt);
        Map<String, List<Integer>> byTable = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (int i = 0; i < stmt.outs.size(); i++) {
            QuerySQL.Out o = stmt.outs.get(i);
            if (!o.plain || o.table == null) continue;
            byTable.computeIfAbsent(o.table.toLowerCase(), k -> new ArrayList<>()).add(i);
            names.putIfAbsent(o.table.toLowerCase(), o.table);
        }
        WritableDataObject dobj = new WritableDataObject();
        for (Object[] values : result) {
            for (Map.Entry<String, List<Integer>> e : byTable.entrySet()) {
                Map<String, Object> row = new LinkedHashMap<>();
                boolean any = false;
                for (int i : e.getValue()) {
                    row.putIfAbsent(stmt.outs.get(i).column.toUpperCase(), values[i]);
                    any |= values[i] != null;
                }
                if (!any) continue;
                String table = names.get(e.getKey());
                List<Object> key = new ArrayList<>();
                key.add(e.getKey());
                List<String> pk = TableMeta.of(table).primaryKey;
                if (!pk.isEmpty() && row.keySet().containsAll(pk)) {
                    for (String c : pk) key.add(row.get(c));
                } else {
                    key.addAll(row.values());
                }
                dobj.load(new Row(table, row), key);
            }
        }
        return dobj;
    }

    // ------------------------------------------------------------------ writing a DataObject

    public DataObject add(DataObject dataObject) { return update(dataObject); }

    /** Writes deleted rows (children first), added rows (parents first, placeholder keys replaced by the real ones everywhere) and changed rows. */
    public DataObject update(DataObject dataObject) {
        WritableDataObject d = (WritableDataObject) dataObject;
        Connection con = con();
        boolean own = false;
        try {
            own = con.getAutoCommit();
            if (own) con.setAutoCommit(false);
            List<Row> deletes = new ArrayList<>(d.deleted);
            deletes.sort(Comparator.comparingInt((Row r) -> TableMeta.of(r.table).depth()).reversed());
            for (Row r : deletes) {
                Criteria where = keyCriteria(r, r.original);
                if (where != null) QuerySQL.execute(con, QuerySQL.delete(where));
            }
            List<Row> pending = new ArrayList<>(d.added);
            pending.sort(Comparator.comparingInt((Row r) -> TableMeta.of(r.table).depth()));
            while (!pending.isEmpty()) {
                Row next = pending.get(0);
                for (Row r : pending) if (ready(r)) { next = r; break; }
                pending.remove(next);
                insert(con, next, d);
            }
            for (List<Row> rows : d.tables.values()) {
                for (Row r : rows) {
                    if (r.original == null || d.blind.contains(r)) continue;
                    Map<String, Object> changed = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> e : r.values.entrySet()) {
                        if (!Objects.equals(e.getValue(), r.original.get(e.getKey()))) changed.put(e.getKey(), e.getValue());
                    }
                    if (!changed.isEmpty()) updateRow(con, r, changed, r.original);
                }
            }
            for (Row r : d.blind) {
                Map<String, Object> set = new LinkedHashMap<>(r.values);
                set.keySet().removeAll(TableMeta.of(r.table).primaryKey);
                if (!set.isEmpty()) updateRow(con, r, set, r.values);
            }
            if (own) con.commit();
        } catch (SQLException | RuntimeException e) {
            if (own) {
                try { con.rollback(); } catch (SQLException ignored) { }
            }
            throw new IllegalStateException("Writing the data object failed: " + e.getMessage(), e);
        } finally {
            if (own) {
                try { con.setAutoCommit(true); } catch (SQLException ignored) { }
            }
        }
        for (List<Row> rows : d.tables.values()) for (Row r : rows) r.snapshot();
        d.added.clear();
        d.blind.clear();
        d.deleted.clear();
        return d;
    }

    /** A row can be inserted once it holds no placeholder other than its own generated keys. */
    private static boolean ready(Row r) {
        List<String> own = TableMeta.of(r.table).generatedColumns();
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            if (Row.isPlaceholder(e.getValue()) && !own.contains(e.getKey())) return false;
        }
        return true;
    }

    private static void insert(Connection con, Row r, WritableDataObject d) throws SQLException {
        TableMeta meta = TableMeta.of(r.table);
        List<String> cols = new ArrayList<>();
        List<Object[]> params = new ArrayList<>();
        Map<String, Long> placeholders = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            if (Row.isPlaceholder(e.getValue()) && meta.generatedColumns().contains(e.getKey())) {
                placeholders.put(e.getKey(), (Long) e.getValue());
                continue;
            }
            int type = meta.typeOf(e.getKey());
            cols.add(QuerySQL.q(e.getKey()));
            params.add(new Object[]{QuerySQL.convert(e.getValue(), type), type});
        }
        String sql = "INSERT INTO " + QuerySQL.q(r.table) + (cols.isEmpty() ? " DEFAULT VALUES" :
                " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)") + " RETURNING *";
        LOG.fine(sql);
        QuerySQL.guarded(con, () -> {
            try (PreparedStatement ps = QuerySQL.statement(sql, params).prepare(con); ResultSet rs = ps.executeQuery()) {
                rs.next();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) r.values.put(md.getColumnName(i).toUpperCase(), QuerySQL.read(rs, i, 0));
            }
            return null;
        });
        for (Map.Entry<String, Long> p : placeholders.entrySet()) {
            Object real = r.values.get(p.getKey());
            for (List<Row> rows : d.tables.values()) {
                for (Row other : rows) {
                    for (Map.Entry<String, Object> e : other.values.entrySet()) {
                        if (p.getValue().equals(e.getValue())) {
                            e.setValue(QuerySQL.convert(real, TableMeta.of(other.table).typeOf(e.getKey())));
                        }
                    }
                }
            }
        }
    }

    private static void updateRow(Connection con, Row r, Map<String, Object> set, Map<String, Object> keyValues) throws SQLException {
        Criteria where = keyCriteria(r, keyValues);
        if (where == null) {
            LOG.warning("Row of " + r.table + " not updated: no key to find it by");
            return;
        }
        UpdateQueryImpl query = new UpdateQueryImpl(r.table);
        set.forEach(query::setUpdateColumn);
        query.setCriteria(where);
        QuerySQL.execute(con, QuerySQL.update(query));
    }

    /** Equality on the primary key (or on all known values when the table has none or it is not known); null when there is nothing to match. */
    private static Criteria keyCriteria(Row r, Map<String, Object> values) {
        List<String> pk = TableMeta.of(r.table).primaryKey;
        Criteria where = null;
        for (String c : !pk.isEmpty() && values.keySet().containsAll(pk) ? pk : values.keySet()) {
            Criteria one = new Criteria(Column.getColumn(r.table, c), values.get(c), QueryConstants.EQUAL);
            where = where == null ? one : where.and(one);
        }
        return where;
    }

    // ------------------------------------------------------------------ update and delete queries

    public void update(UpdateQuery query) {
        try {
            QuerySQL.execute(con(), QuerySQL.update(query));
        } catch (SQLException e) {
            throw new IllegalStateException("Update failed: " + e.getMessage(), e);
        }
    }

    public void delete(DeleteQuery query) throws DataAccessException {
        try {
            QuerySQL.execute(con(), QuerySQL.delete(query));
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Delete failed: " + e.getMessage(), e);
        }
    }

    public void delete(Criteria criteria) throws DataAccessException {
        try {
            QuerySQL.execute(con(), QuerySQL.delete(criteria));
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Delete failed: " + e.getMessage(), e);
        }
    }
}
