/* Stand-in helper (no server class of this name): plain JDBC with bound parameters over the thread's connection from RelationalAPI, for the stand-ins' own SQL (framework, com.me.dc, com.adventnet.sym; SMPDB builds on it). */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class StandInDB {
    private StandInDB() {
    }

    private static Connection connection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    /** Rows of the query, each as an array of column values. */
    public static List<Object[]> query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** The first column of every row. */
    public static List<Object> column(String sql, Object... params) {
        List<Object> values = new ArrayList<>();
        for (Object[] row : query(sql, params)) values.add(row[0]);
        return values;
    }

    /** First column of the first row, or null. */
    public static Object value(String sql, Object... params) {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Runs an INSERT ... RETURNING key and gives the key. */
    public static Long insertReturning(String sql, Object... params) {
        return toLong(value(sql, params));
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static Long toLong(Object o) {
        return o == null ? null : (o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString().trim()));
    }

    public static Integer toInt(Object o) {
        return o == null ? null : (o instanceof Number ? ((Number) o).intValue() : Integer.valueOf(o.toString().trim()));
    }
}
