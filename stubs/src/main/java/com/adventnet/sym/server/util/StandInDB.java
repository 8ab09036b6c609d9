/* Helper of the stand-in server (no counterpart in the real server): plain JDBC with bound parameters on the thread's connection, for the com.me.dc / com.adventnet.sym stand-ins. */
package com.adventnet.sym.server.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandInDB {
    private static final Logger LOGGER = Logger.getLogger(StandInDB.class.getName());
    private static volatile boolean schemaDone;

    /** Runs server-dc.sql (the few columns/tables only these stand-ins need) once; harmless to rerun. */
    public static void ensureSchema() {
        if (schemaDone) return;
        synchronized (StandInDB.class) {
            if (schemaDone) return;
            try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("SELECT COUNT(*) FROM information_schema.columns"
                    + " WHERE table_schema = current_schema() AND (table_name, column_name) IN (('configdata', 'config_id'), ('collection', 'config_category'), ('collectionretry', 'logon_startup_min_retry'))");
                 ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getInt(1) < 3) RelationalAPI.getInstance().executeScript("server-dc.sql");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "server-dc.sql could not run", e);
            }
            schemaDone = true;
        }
    }

    static Connection connection() throws SQLException {
        ensureSchema();
        try {
            return RelationalAPI.getInstance().getConnection();
        } catch (Exception e) {
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /** All rows, each as an array of its column values. */
    public static List<Object[]> query(String sql, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(connection(), sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The first column of every row. */
    public static List<Object> column(String sql, Object... params) throws SQLException {
        List<Object> values = new ArrayList<>();
        for (Object[] row : query(sql, params)) values.add(row[0]);
        return values;
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... params) throws SQLException {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(connection(), sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** Runs an INSERT ... RETURNING key and gives the key. */
    public static Long insertReturning(String sql, Object... params) throws SQLException {
        Object v = value(sql, params);
        return v == null ? null : ((Number) v).longValue();
    }

    public static Long toLong(Object o) {
        return o == null ? null : (o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString().trim()));
    }

    public static Integer toInt(Object o) {
        return o == null ? null : (o instanceof Number ? ((Number) o).intValue() : Integer.valueOf(o.toString().trim()));
    }
}
